/*
 * Shows the estimated cost of the order being edited in a card that switches between a collapsed
 * and an expanded layout, each holding the same header and status text. The order is fetched
 * lazily from the hosting order screen, and a change listener registered on it re-runs the
 * estimate on the UI thread after each edit. Each run first checks for a login and for enough
 * located addresses, writing a hint into both layouts when something is missing, and only then
 * asks the server for a price. A request counter makes sure that only the newest server answer
 * reaches the screen.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.domain.Address;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class CostEstimationFragment extends Fragment {
    
    private View mView;
    private View mCollapsedView;
    private View mExpandedView;
    private boolean mIsExpanded = false;
    private TextView mCollapsedHeader;
    private TextView mExpandedHeader;
    private TextView mCollapsedText;
    private TextView mExpandedFirstLine;
    private TextView mExpandedSecondLine;
    private Order mOrder;
    // Counts the checks, so that only the answer to the latest one is shown
    private int mEstimateRequest = 0;
    
    /**
     * The first call fetches the order from the order fragment of the host activity and registers
     * the change listener; later calls reuse the cached order, so the listener is added only once
     * per fragment instance. The host must be a NewOrderInfoActivity, or the cast fails.
     */
    private Order getOrder() {
        if (mOrder == null) {
            NewOrderInfoActivity orderInfoActivity = (NewOrderInfoActivity) getSupportActivity();
            mOrder = orderInfoActivity.getOrderFragment().getOrder();
            mOrder.addChangeListener(getChangeListener());
        }
        return mOrder;
    }
    
    private Order.ChangeListener getChangeListener() {
        return new Order.ChangeListener() {
            @Override
            public void onChange() {
                // Order changes are moved onto the UI thread because updateCost writes to views.
                getSupportActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The form may have closed meanwhile.
                        if (isAdded()) {
                            updateCost();
                        }
                    }
                });
            }
        };
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so setupView
        // and its click listeners are installed only once.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_cost_estimation);
            setupView();
        }
        return mView;
    }
    
    private void setupView() {
        mCollapsedView = mView.findViewById(R.id.collapsedCost);
        mExpandedView = mView.findViewById(R.id.expandedCost);
        mCollapsedHeader = (TextView) mCollapsedView.findViewById(R.id.groupHeader);
        mExpandedHeader = (TextView) mExpandedView.findViewById(R.id.groupHeader);
        
        mCollapsedText = (TextView) mCollapsedView.findViewById(R.id.groupSummary);
        mExpandedFirstLine = (TextView) mExpandedView.findViewById(R.id.infoFirstLine);
        mExpandedSecondLine = (TextView) mExpandedView.findViewById(R.id.infoSecondLine);
        
        setHeadersText();
        updateVisibilty();
        // Each layout has its own header, and tapping it flips mIsExpanded, so exactly one of the
        // two layouts is visible at any time.
        mCollapsedView.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsExpanded = true;
                updateVisibilty();
            }
        });
        
        mExpandedView.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsExpanded = false;
                updateVisibilty();
            }
        });
        
    }
    
    /**
     * Returns true only when an auth token exists, the pickup point is located, the destination is
     * located or not required, and every stop is located. Otherwise it writes the reason into the
     * views. The first failing rule in this order wins, so one hint is shown at a time.
     */
    private boolean checkHasData() {
        // The second line may still be styled as a login link from an earlier run, so that style
        // is removed before new text is set.
        clearSecondLineStyle();
        SettingsProvider settings = new SettingsProvider(getSupportActivity());
        String authToken = settings.getAuthToken();
        // Without a login no estimate is attempted, and the second line becomes a link that starts
        // the auth check.
        if (authToken.length() == 0) {
            mCollapsedText.setText(R.string.estimateNeedAuth);
            mExpandedFirstLine.setText(R.string.estimateNeedAuth);
            mExpandedSecondLine.setText(R.string.estimateAuth);
            setLinkForSecondLine();
        } else {
            mCollapsedText.setText(R.string.estimatedNoData);
            mExpandedFirstLine.setText(R.string.estimatedNoData);
            
            OptionsCache.Options options = OptionsCache.instance(getSupportActivity()).getOptions();
            // The destination counts as missing only when the options both use a destination and
            // require it. For example, with the pickup located and the destination empty but not
            // required, the code skips to the stop check.
            boolean needToAddress = options.isUseDestination() && options.isDestinationRequired();
            boolean hasFromAddress = getOrder().getFrom().isLocationDefined();
            boolean hasToAddress = getOrder().getTo().isLocationDefined();
            if (!hasFromAddress && !hasToAddress && needToAddress) {
                mExpandedSecondLine.setText(R.string.estimatedNeedFromAndToAddresses);
            } else if (!hasFromAddress) {
                mExpandedSecondLine.setText(R.string.estimatedNeedFromAddress);
            } else if (!hasToAddress && needToAddress) {
                mExpandedSecondLine.setText(R.string.estimatedNeedToAddress);
            } else {
                boolean hasAllStops = true;
                // The first stop without a location stops the loop and sets the hint. An empty
                // stop list passes.
                for (Address address : getOrder().getStopOver().getStops()) {
                    if (!address.isLocationDefined()) {
                        hasAllStops = false;
                        mExpandedSecondLine.setText(R.string.estimatedNeedStopsAddresses);
                        break;
                    }
                }
                if (hasAllStops) {
                    return true;
                }
            }
            
        }
        return false;
    }
    
    private void setLinkForSecondLine() {
        mExpandedSecondLine.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        mExpandedSecondLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiWrapper.checkAuth(getSupportActivity());
            }
        });
    }
    
    private void clearSecondLineStyle() {
        mExpandedSecondLine.setOnClickListener(null);
        mExpandedSecondLine.setTextColor(getResources().getColor(R.color.primary_text_holo_light));
    }

    private void updateCost() {
        // The counter goes up before the data check, so a check that fails also makes any answer
        // still on its way stale. For example, request 1 is sent, the order changes and check 2
        // fails: the counter is now 2, answer 1 is dropped, and the "no data" text stays.
        final int request = ++mEstimateRequest;
        if (checkHasData()) {
            // The progress text stays until the callback of the latest check replaces it.
            mCollapsedText.setText(R.string.estimateInProgress);
            mExpandedFirstLine.setText(R.string.estimateInProgress);
    
            ApiWrapper.estimateCost(getSupportActivity(), getOrder(), new ApiWrapper.CostEstimationListener() {
                @Override
                public void onResult(final double cost) {
                    getSupportActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An answer that arrives after the form closed, or after a newer
                            // check, is dropped.
                            if (!isAdded() || request != mEstimateRequest) {
                                return;
                            }
                            boolean estimateIsFinal = getResources().getBoolean(R.bool.estimate_is_final);
                            int costFormat = estimateIsFinal
                                    ? R.string.finalEstimatedCost
                                    : R.string.preliminarilyEstimatedCost;
                            // The cost is first formatted with the currency format, and that
                            // string is then placed into the final or preliminary template picked
                            // by the resource flag.
                            String costString = getString(costFormat, String.format(getString(R.string.currency_format), cost));
                            mCollapsedText.setText(costString);
                            mExpandedFirstLine.setText(costString);
                            // The warning text follows the same flag as the template, so the two
                            // always agree.
                            mExpandedSecondLine.setText(estimateIsFinal
                                    ? R.string.finalEstimatedCostWarning
                                    : R.string.preliminarilyEstimatedCostWarning);
                        }
                    });
                }
            });
            
        }
    }
    
    private void setHeadersText() {
        mCollapsedHeader.setText(R.string.estimatedCostHeader);
        mExpandedHeader.setText(R.string.estimatedCostHeader);
    }
    
    private void updateVisibilty() {
        ViewUtils.setViewVisible(mCollapsedView, !mIsExpanded);
        ViewUtils.setViewVisible(mExpandedView, mIsExpanded);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The estimate is recomputed on every resume. Because checkHasData calls getOrder once a
        // login exists, this is also where the order listener is first hooked up.
        updateCost();
    }
    
}
