/*
 * Hosts the new-order form and turns it into a server order. onCreate seeds the pickup address
 * from the extras written by createOrder. It also prepares the listener that opens the order info
 * screen with the new id. A commit first checks whether a destination is required, then whether
 * the user is authorized; if not, it asks for authorization and sets a flag so the next onResume
 * creates the order once authorization succeeds. Results from address-editing screens are written
 * back into the order, and the form is refreshed.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.domain.Address;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;

public class NewOrderInfoActivity extends TaxiCallerActivity implements ConfirmUnknownAddressListener {
    /**
     * Set when a commit found the user unauthorized; the next onResume consumes it once and
     * retries creation if authorization now holds.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    /**
     * True from onCreate until the first onResume, which runs the fragment's setupView exactly
     * once.
     */
    private boolean mFirstCall = false;
    /**
     * Blocks a second commit while one is pending; only onResume clears it, so repeated taps are
     * ignored until the activity resumes again.
     */
    private volatile boolean mIsOrderInProcess = false;
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_info);

        // Set given data to order
        Order order = getOrderFragment().getOrder();
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Keys must match those written by createOrder; a missing coordinate reads as 0.0 from
            // the Bundle.
            order.getFrom().setSource(args.getString("address"));
            order.getFrom().setLatitude(args.getDouble("latitude"));
            order.getFrom().setLongitude(args.getDouble("longitude"));
        }

        mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int orderId) {
                Intent intent = new Intent(NewOrderInfoActivity.this, OrderInfoActivity.class);
                Bundle bundle = new Bundle();
                // The order id is passed as a string under "order_id".
                bundle.putString("order_id", String.valueOf(orderId));
                intent.putExtras(bundle);
                startActivityForResult(intent, ActivityUtils.ORDER_INFO_REQUEST);
            }
        };
        mFirstCall = true;
        insertCostEstimationFragment();
    }

    private void insertCostEstimationFragment()
    {
        // Cost estimation appears only when the cached options enable it.
        if (OptionsCache.instance(this).getOptions().isUseCostEsimation()) { // Add cost estimation container
            // Skips the add when the cost estimation fragment is already there (restored after a
            // restart), so the fragment is never added twice.
            if (getSupportFragmentManager().findFragmentById(R.id.costEstimationContainer) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.costEstimationContainer, new CostEstimationFragment()).commit();
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Returning to the foreground ends any pending commit, so the user can commit again.
        mIsOrderInProcess = false;
        if (mNeedCreateOrderIfAuthorized) {
            mNeedCreateOrderIfAuthorized = false;
            // Only the success case acts here; an unauthorized user is not prompted again and the
            // flag stays cleared.
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, getOrderFragment().getOrder(),
                            mCreateNewOrderListener);
                    }
                }
            });
        }

        // Runs after the pending-order check, and only on the first resume, so the form's groups
        // are built once per activity instance.
        if (mFirstCall) {
            getOrderFragment().setupView();
            mFirstCall = false;
        }
    }

    protected void addMenuItems(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_order_info, menu);
    }

    public void handleCommitNewOrder(MenuItem item) {
        // When a destination is required but empty, the user must confirm through the dialog,
        // whose confirmUnknownAddress callback then commits.
        if (OptionsCache.instance(this).getOptions().isDestinationRequired()) {
            if (this.getOrderFragment().getOrder().getTo().isNull()) {
                ConfirmUnknownAddressDialog dialog = new ConfirmUnknownAddressDialog(R.string.confirmUnknownDestinationAddressMessage);
                dialog.show(getSupportFragmentManager());
            } else {
                internalCommitNewOrder();
            }
        } else {
            internalCommitNewOrder();
        }
    }

    private void internalCommitNewOrder() {
        // The flag is set before the authorization check answers, so further taps are ignored
        // until the activity resumes.
        if (!mIsOrderInProcess) {
            mIsOrderInProcess = true;
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, getOrderFragment().getOrder(),
                            mCreateNewOrderListener);
                    } else {
                        // Flag set before checkAuth so onResume can finish the order afterwards.
                        mNeedCreateOrderIfAuthorized = true;
                        ApiWrapper.checkAuth(NewOrderInfoActivity.this);
                    }
                }
            });
        }
    }

    public NewOrderFragment getOrderFragment() {
        // Looks the fragment up by its layout id on each call instead of caching it.
        return (NewOrderFragment)getSupportFragmentManager().findFragmentById(R.id.newOrderFragment);
    }

    public static void createOrder(Activity activity, String targetAddress, double targetLatitude, double targetLongitude) {
        Intent intent = new Intent(activity, NewOrderInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("address", targetAddress);
        bundle.putDouble("latitude", targetLatitude);
        bundle.putDouble("longitude", targetLongitude);
        intent.putExtras(bundle);
        // Started for a result under NEW_ORDER_REQUEST; the extras are read back in onCreate.
        activity.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    //~ Activity result handling.....................................................................................
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-OK results go to the superclass; OK results are handled here whatever the
        // request code.
        if (resultCode == RESULT_OK) {
            // Process modifyAddress activity
            Address addressToModify = null;
            // A missing STOP_INDEX_PARAM reads as -1 and changes nothing.
            switch (requestCode) {
                case ActivityUtils.FROM_ADDRESS_REQUEST:
                    addressToModify = this.getOrderFragment().getOrder().getFrom();
                    break;
                case ActivityUtils.TO_ADDRESS_REQUEST:
                    addressToModify = this.getOrderFragment().getOrder().getTo();
                    break;

                case ActivityUtils.STOP_ADDRESS_REQUEST:
                    int stopIndex = data.getIntExtra(ActivityUtils.STOP_INDEX_PARAM, -1);
                    // Index 2, for example, edits the third stop of the stop-over list.
                    if (stopIndex >= 0) {
                        addressToModify = this.getOrderFragment().getOrder().getStopOver().getStops().get(stopIndex);
                    }
                    break;
            }

            // Fill address and refresh activity content
            if (addressToModify != null) {
                ActivityUtils.fillFromIntent(addressToModify, data);
                this.getOrderFragment().refreshView();
                this.getOrderFragment().getOrder().notifyChange();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void confirmUnknownAddress() {
        // Dialog callback for an accepted empty destination; it goes straight to the commit,
        // skipping the destination check.
        internalCommitNewOrder();
    }
}
