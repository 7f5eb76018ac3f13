/*
 * Decides on each resume whether to list the user's existing orders, open one, or go straight to
 * creating a new order. onResume resets the flags and picks a loading path. Right after
 * setFirstCall(true), it takes the shared OrdersLoader result. Otherwise it checks authorization
 * and fetches orders through ApiWrapper. Both paths end in processOrders, which runs on the UI
 * thread. It either builds the screen through setupView or calls createNewOrder. mProgressDialog
 * is shared between the loading callbacks and closeDialog.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.OrderInfoService;
import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OrdersLoader;

public class ExistingOrdersActivity extends TaxiCallerActivity {

	/**
	 * Cleared on every resume. The first createNewOrder call after that sets it, so later calls in
	 * the same cycle start nothing.
	 */
	private boolean mNewOrderCreated;

	private Order[] mOrders;
	/**
	 * Static and volatile, read and written only through the static accessors, and cleared on each
	 * resume.
	 */
	private static volatile boolean mNeedGoToOrderList = false;
	/**
	 * Set from outside through setFirstCall. onResume reads it once and resets it, so every later
	 * resume uses loadExistingOrders.
	 */
	private static boolean mFirstCall = false;

	private WaitForOrdersDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_existing_orders);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNewOrderCreated = false;
		setNeedGoToOrderList(false);
		OrderInfoService.setCloseForError(false);
		if (mFirstCall) {
			loadExistingOrdersatFirstTime();
		} else {
			loadExistingOrders();
		}
		mFirstCall = false;
		TimeUtils.init(this);
	}

	private void setupView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setupOrderList();
				setupOrdersQuery();
				setupControls();
			}
		});
	}

	private void setupControls() {
		// For a single order, an order still in process is opened. Otherwise a new order is
		// started. With two or more orders nothing happens automatically and the user picks from
		// the list.
		boolean isSingleOrder = mOrders.length == 1;
		findViewById(R.id.createNewOrderButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.openExistiongOrderQuery).setVisibility(View.INVISIBLE);
		findViewById(R.id.openSingleOrderQueryLayout).setVisibility(View.INVISIBLE);
		if (isSingleOrder) {
			if (mOrders[0].getState().isInProcess()) {
				openOrder(0);
			} else {
				createNewOrder();
			}
		}
	}

	private void setupOrdersQuery() {
		TextView existingOrdersInfo = (TextView) findViewById(R.id.existingOrdersInfo);
		// With 0 orders the label is hidden and a new order is requested. For, say, 3 orders the
		// text gets the count 3 and the two word forms that StringUtils.getWordByCount picks from
		// the string arrays for 3.
		switch (mOrders.length) {
			case 0:
				existingOrdersInfo.setVisibility(View.INVISIBLE);
				createNewOrder();
				break;
			case 1:
				existingOrdersInfo.setText(R.string.existingSingleOrderQuery);
				existingOrdersInfo.setVisibility(View.VISIBLE);
				break;
			default:
				existingOrdersInfo.setText(getString(R.string.existingManyOrdersQuery, mOrders.length, StringUtils
						.getWordByCount(mOrders.length, getResources().getStringArray(R.array.current)), StringUtils
						.getWordByCount(mOrders.length, getResources().getStringArray(R.array.order))));
				existingOrdersInfo.setVisibility(View.VISIBLE);
				break;
		}
	}

	public void handleCreateNewOrder(View view) {
		createNewOrder();
	}

	public void createNewOrder() {
		if (!mNewOrderCreated) {
			mNewOrderCreated = true;
			startActivityForResult(new Intent(this, NewOrderMapActivity.class), ActivityUtils.NEW_ORDER_REQUEST);
		}
	}

	private void setupOrderList() {
		ListView ordersListView = (ListView) findViewById(R.id.ordersListView);
		// ArrayAdapter fills orderTitle with each Order's toString().
		ordersListView.setAdapter(new ArrayAdapter<Order>(this, R.layout.list_item_existing_order_info,
				R.id.orderTitle, mOrders));
		ViewUtils.setListViewWidthByContent(ordersListView);
		ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOrder(position);
			}
		});
	}

	private void openOrder(int position) {
		Intent orderIntent = new Intent(this, OrderInfoActivity.class);
		Bundle orderBundle = new Bundle();
		// OrderInfoActivity receives only the order id, under the key "order_id".
		orderBundle.putString("order_id", mOrders[position].getId());
		orderIntent.putExtras(orderBundle);
		startActivityForResult(orderIntent, ActivityUtils.ORDER_INFO_REQUEST);
	}

	private void loadExistingOrdersatFirstTime() {
		mProgressDialog = null;
		// The wait dialog is shown only when getResult returns false. The callback then clears
		// mOrders on failure, closes the dialog and calls processOrders.
		if (!OrdersLoader.instance(this).getResult(new OrdersLoader.FinishLoad() {

			@Override
			public void onFinish() {
				OrdersLoader ordersLoader = OrdersLoader.instance(ExistingOrdersActivity.this);
				if (ordersLoader.isSuccessfull()) {
					mOrders = ordersLoader.getOrders();
				} else {
					mOrders = null;
				}
				// The dialog's create-order-at-dismiss setting is turned off before closeDialog
				// dismisses it.
				if (mProgressDialog != null) {
					mProgressDialog.setCreateOrderAtDismiss(false);
				}
				closeDialog();
				processOrders();

			}
		})) {
			synchronized (this) {

				mProgressDialog = new WaitForOrdersDialog(this);
				mProgressDialog.show(this);
			}
		}
	}

	private void loadExistingOrders() {
		ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {

			@Override
			public void onResult(boolean value) {
				if (value) {
					mProgressDialog = new WaitForOrdersDialog(ExistingOrdersActivity.this);
					// If showing the dialog fails, the field is set back to null so the later
					// close and setter calls skip it.
					try {
						mProgressDialog.show(ExistingOrdersActivity.this);
					} catch (Exception e) {
						mProgressDialog = null;
						e.printStackTrace();
					}
					ApiWrapper.getExistingOrders(ExistingOrdersActivity.this, new ApiWrapper.GetOrderListListener() {

						@Override
						public void onResult(Order[] orders) {
							if (mProgressDialog != null) {
								mProgressDialog.setCreateOrderAtDismiss(false);
							}
							closeDialog();
							mOrders = orders;
							processOrders();
						}

						@Override
						public void onError() {
							closeDialog();
						}
					});
				} else {
					// A user who is not authorized goes straight to creating a new order.
					createNewOrder();
				}
			}
		});
	}

	private void closeDialog() {
		// Posted to the UI thread because the loader and API callbacks may run on another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mProgressDialog = null;
				}

			}
		});
	}

	private void processOrders() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A null result (failed load) and an empty array are handled the same way: both
				// start a new order.
				if (mOrders != null && mOrders.length > 0) {
					setupView();
				} else {
					createNewOrder();
				}
			}
		});
	}

	public static boolean needGoToOrderList() {
		return mNeedGoToOrderList;
	}

	public static void setNeedGoToOrderList(boolean value) {
		mNeedGoToOrderList = value;

	}

	public static void setFirstCall(boolean value) {
		mFirstCall = value;

	}

}
