/*
 * Builds the new-order form as a list of collapsible groups, one per part of an Order created in
 * onCreate. onCreateView inflates the LinearLayout container. setupView needs that container, so
 * it must run afterwards; it hands the container to an ExpandableControlAdapter with a
 * SetupListener that supplies and fills headers and bodies by group index. Parts that are not
 * visible get an empty view in every slot. The time part is special: its collapsed header is kept
 * in mOrderTimeView, and clicking it opens time selection, whose update redraws that header.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.ExpandableControlAdapter;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.CrewCache;

public class NewOrderFragment extends Fragment {
    /**
     * Set in onCreate and used as the context for the order, the crew cache and the authorization
     * check.
     */
    private Activity mParentActivity = null;
    private Order mOrder;
    private LinearLayout mOrderInfo;
    /**
     * Collapsed header of the time part, saved when it is inflated so the time selection callback
     * can redraw it; null until then.
     */
    private View mOrderTimeView = null;
    /**
     * Kept in a field because the time update listener calls back into it after setupView has
     * returned.
     */
    private ExpandableControlAdapter.SetupListener mSetupListener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParentActivity = getSupportActivity();
        mOrder = new Order(mParentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment framework attaches the
        // returned view; the same view later serves as the adapter's group container.
        mOrderInfo = (LinearLayout)inflater.inflate(R.layout.fragment_new_order, container, false);
        // Initialize crew cache
        CrewCache.instance(mParentActivity);

        return mOrderInfo;
    }

    public void refreshView() {
        // Asks every part to reload its controls from the order data, as the activity does after
        // an address comes back from an editing screen.
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            mOrder.getPart(i).refreshControls();
        }
    }

    public void setupView() {
        getOrder().getOrderedCrewInfo().setup();

        mSetupListener = new ExpandableControlAdapter.SetupListener() {
            public void onSetupExpandedHeader(int groupIndex, View expandedHeader) {
                // Hidden parts were given an empty view, so only visible parts get their title
                // written into groupHeader.
                if (mOrder.getPart(groupIndex).isVisible()) {
                    TextView groupHeader = (TextView)expandedHeader.findViewById(R.id.groupHeader);
                    groupHeader.setText(mOrder.getPart(groupIndex).getTitle());
                }
            }

            @Override
            public void onSetupCollapsedHeader(int groupIndex, View collapsedHeader) {
                if (mOrder.getPart(groupIndex).isVisible()) {
                    TextView groupHeader = (TextView)collapsedHeader.findViewById(R.id.groupHeader);
                    groupHeader.setText(mOrder.getPart(groupIndex).getTitle());

                    TextView groupSummary = (TextView)collapsedHeader.findViewById(R.id.groupSummary);
                    // Skipped when the inflated header layout has no groupSummary view; otherwise
                    // the part's toString is shown as its summary.
                    if (groupSummary != null) {
                        groupSummary.setText(mOrder.getPart(groupIndex).toString());
                    }

                    // Collapsing the destination or stops group hides the soft keyboard, which
                    // onSetupBody may have forced open for the destination field.
                    if ((groupIndex == mOrder.getToPartIndex()) || (groupIndex == mOrder.getStopsPartIndex())) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(collapsedHeader.getApplicationWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onSetupBody(int groupIndex, View body) {
                if ((mOrder.getPart(groupIndex).isVisible())) {
                    // Expanding the destination group focuses its address field and forces the
                    // keyboard up so typing can start at once.
                    if (groupIndex == mOrder.getToPartIndex()) {
                        EditText toAddressEdit = (EditText)body.findViewById(R.id.sourceEdit);
                        toAddressEdit.requestFocus();

                        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(toAddressEdit, InputMethodManager.SHOW_FORCED);
                    }
                }
            }

            @Override
            public View onGetExpandedHeader(int groupIndex) {
                return mOrder.getPart(groupIndex).isVisible() ?
                    View.inflate(getActivity(), R.layout.group_item_new_order_expanded, null) :
                    View.inflate(getActivity(), R.layout.empty_view, null);
            }

            @Override
            public View onGetCollapsedHeader(int groupIndex) {
                View childView;
                // Picks one of three layouts: empty for hidden parts, the order time layout for
                // the time part, otherwise extended or base depending on whether the part supports
                // string info.
                if (!mOrder.getPart(groupIndex).isVisible()) {
                    childView = View.inflate(getActivity(), R.layout.empty_view, null);
                } else if (groupIndex == mOrder.getTimePartIndex()) {
                    mOrderTimeView = View.inflate(getActivity(), R.layout.group_item_order_time, null);
                    childView = mOrderTimeView;
                } else {
                    childView = View.inflate(getActivity(),
                        mOrder.getPart(groupIndex).supportsStringInfo() ?
                            R.layout.group_item_new_order_extended : R.layout.group_item_new_order_base, null);
                }

                return childView;
            }

            @Override
            public View onGetBody(int groupIndex) {
                View childView;

                if (!mOrder.getPart(groupIndex).isVisible()) {
                    childView = View.inflate(getActivity(), R.layout.empty_view, null);
                } else {
                    childView = View.inflate(getActivity(), mOrder.getPart(groupIndex).getLayoutId(), null);
                    // Wires the part's change listeners to the controls of the freshly inflated
                    // body.
                    mOrder.getPart(groupIndex).setupControlsChangeListeners(childView);
                }

                return childView;
            }

            @Override
            public boolean onCustomGroupClick(int groupIndex) {
                // Returns true only for the time part, after starting time selection through the
                // fragment manager; every other group gives false.
                boolean isTimePart = groupIndex == mOrder.getTimePartIndex();

                if (isTimePart) {
                    mOrder.getTime().selectTime(getFragmentManager(), new OrderTime.UpdateListener() {
                        @Override
                        public void onUpdate() {
                            // Rebuilds the time header text once a new time has been chosen.
                            mSetupListener.onSetupCollapsedHeader(mOrder.getTimePartIndex(), mOrderTimeView);
                        }
                    });
                }

                return isTimePart;
            }
        };
        // The group count equals the order's part count, so each group index passed to the
        // callbacks above is also a part index.
        ExpandableControlAdapter orderInfoControl = new ExpandableControlAdapter(getActivity(), mOrderInfo, mOrder.getPartCount(), false, mSetupListener);
        // Toggle collapse state of the first group
        orderInfoControl.reverseCollapseState(0);
    }

    //~ Business logic getters/setters...............................................................................
    public Order getOrder() {
        return mOrder;
    }

    public void handleCreateNewOrder(MenuItem item) {
        // Force authorization
        ApiWrapper.checkAuth(mParentActivity);
    }
}
