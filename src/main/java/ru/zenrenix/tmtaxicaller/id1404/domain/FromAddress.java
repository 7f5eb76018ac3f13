/*
 * Pickup address of an order: it adds entrance, apartment and comment to the base address and
 * appends entrance and apartment to its text form. Row setup runs the base wiring first, then
 * disables the address field and binds the entrance, apartment and comment fields through inner
 * text watchers that copy each change into the matching field. Picking on the map starts a
 * separate screen for a result.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.CustomTextWatcher;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;

public class FromAddress extends Address implements OrderPart {
	
	private String mEntrance;
	private String mApartment;
	private String mComment;
	
	public FromAddress(Context context, Order order) {
		super(context, order);
	}

	public FromAddress(Context context, String value, Order order) {
		super(context, value, order);
	}
	
	@Override
	public String getTitle() {
		return mContext.getString(R.string.fromAddressTitle);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.list_item_from_address;
	}
		
	@Override
	public String toString() {
		// Entrance and apartment are appended through format strings only when non-empty; the
		// comment is never part of this text.
		StringBuilder result = new StringBuilder(super.toString());
		
		if (mEntrance != null && mEntrance.length() > 0) {
			result.append(mContext.getString(R.string.addEntranceFormat, mEntrance));
		}
		if (mApartment != null && mApartment.length() > 0) {
			result.append(mContext.getString(R.string.addApartmentFormat, mApartment));
		}
		
		return result.toString();
	}

	@Override
	public void setupControlsChangeListeners(View view) {
		super.setupControlsChangeListeners(view);
		
		// This is the same id the base class binds, so it is the same widget the base already
		// wired.
		EditText fromEdit = (EditText)view.findViewById(R.id.sourceEdit);
		// В списке не нужно редактировать вручную адрес, поэтому убираем ему enabled,
		// чтобы не реагировал на события
		fromEdit.setEnabled(false);
		
		EditText apartmentEdit = (EditText)view.findViewById(R.id.apartmentEdit);
		EditText entranceEdit = (EditText)view.findViewById(R.id.entranceEdit);
		
		// The text is set before the watcher is attached, so restoring the entrance does not
		// trigger the watcher.
		entranceEdit.setText(mEntrance);
		entranceEdit.addTextChangedListener(new EntranceWatcher());
		
		// When options turn apartments off, the field is hidden and its weight set to 0 so it
		// takes no width; mApartment is then never written, stays null, and toString leaves it
		// out.
		if (OptionsCache.instance(mContext).getOptions().isUseApartment()) {
			apartmentEdit.setText(mApartment);
			apartmentEdit.addTextChangedListener(new ApartmentWatcher());
			apartmentEdit.clearFocus();
		} else {
			ViewUtils.setViewVisible(apartmentEdit, false);
			((LinearLayout.LayoutParams)apartmentEdit.getLayoutParams()).weight = 0;
		}
		
		// The comment field is not filled from mComment; only edits reach mComment, which is read
		// through getComment.
		EditText commentEdit = (EditText)view.findViewById(R.id.orderCommentEdit);
		commentEdit.addTextChangedListener(new CommentTextWatcher());
	}

	@Override
	protected void selectAddressFromMap(Activity activity) {
		// The caller has to match the result on FROM_ADDRESS_REQUEST.
		activity.startActivityForResult(ActivityUtils.getSelectFromAddressIntent(activity, this), ActivityUtils.FROM_ADDRESS_REQUEST);
	}
	
	@Override
	public boolean isVisible() {
		return true;
	}
	
	/**
	 * Each watcher stores the whole current text on every change, so a cleared field stores ""
	 * rather than null.
	 */
	public class EntranceWatcher extends CustomTextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			mEntrance = s.toString();
		}
	}
	
	public class ApartmentWatcher extends CustomTextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			mApartment = s.toString();
		}
	}
	
	public class CommentTextWatcher extends CustomTextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			mComment = s.toString();			
		}
	}

	public String getComment() {
		return mComment;
	}

	@Override
	public void refreshControls() {
		super.refreshControls();
	}
}
