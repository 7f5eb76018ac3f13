/*
 * Manages the optional stopovers of an order. Each press of the add button inflates a new stop row
 * into the container, wraps it in a StopAddress and appends it to the list that getStops returns.
 * A new row is refused while the last added stop's address field is still blank, so stops are
 * filled in one at a time. refreshControls passes the refresh on to every stop in list order.
 * Visibility follows the isUseStops option from OptionsCache.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;

public class StopOver implements OrderPart {

	private Context mContext;
	/**
	 * Address field of the most recently added stop. It is null until the first stop exists, so
	 * the first press always adds a row.
	 */
	private EditText mLastStopAddress;
	private Order mOrder;
	private List<Address> mStops;

	public StopOver(Context context, Order order) {

		mStops = new ArrayList<Address>();
		mContext = context;
		mOrder = order;
	}

	@Override
	public String getTitle() {
		return mContext.getString(R.string.stopoverTitle);
	}

	@Override
	public boolean supportsStringInfo() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_stopover;
	}

	@Override
	public void setupControlsChangeListeners(final View parentView) {
		final Button addStopoverButton = (Button) parentView.findViewById(R.id.addStopoverButton);
		addStopoverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				boolean canAddStop = true;

				if (mLastStopAddress != null) {

					// Text made only of whitespace counts as empty.
					if (mLastStopAddress.getEditableText().toString().trim().length() == 0) {

						mLastStopAddress.requestFocus();
						mLastStopAddress.setError(mContext.getString(R.string.errorNeedSetPreviousStop));

						canAddStop = false;
					}
				}

				if (canAddStop) {

					// Добавить новое место в маршрут.
					View stopoverView = View.inflate(mContext, R.layout.stopover, null);
					LinearLayout container = (LinearLayout) parentView.findViewById(R.id.stopoverContainer);
					container.addView(stopoverView);

					// Запомнить поле ввода адреса.
					mLastStopAddress = (EditText) stopoverView.findViewById(R.id.sourceEdit);

					// Вызвать для него обработчики.
					Address stop = new StopAddress(mContext, StopOver.this, mOrder);
					stop.setupControlsChangeListeners(stopoverView);
					mStops.add(stop);

					// Установить фокус на новый адрес.
					mLastStopAddress.requestFocus();

					// Вызвать клавиатуру.
					InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED opens the keyboard for the new field at once.
					inputMethodManager.showSoftInput(mLastStopAddress, InputMethodManager.SHOW_FORCED);
				}
			}
		});
	}

	/**
	 * Returns the list itself; StopAddress uses its own index in this list to identify the stop.
	 */
	public List<Address> getStops() {
		return mStops;
	}

	@Override
	public boolean isVisible() {
		return OptionsCache.instance(mContext).getOptions().isUseStops();
	}

	@Override
	public void refreshControls() {

		for (Address stopAddress : mStops) {
			stopAddress.refreshControls();
		}
	}
}
