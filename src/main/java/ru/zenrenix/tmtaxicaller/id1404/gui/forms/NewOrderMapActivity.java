/*
 * Map screen for picking a pickup point. It listens for the user's location, and createNewOrder
 * stops that listening before opening the new-order form with the chosen address and coordinates.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import ru.zenrenix.tmtaxicaller.id1404.utils.TimeUtils;

public class NewOrderMapActivity extends CustomMapActivity {
	protected void setupMap() {
        super.setupMap();
        mMapFragment.setLocationListener(this);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        TimeUtils.checkCacheRefreshByTime(this);
        // Closes this screen when ExistingOrdersActivity reports that the order list should be
        // shown.
        if (ExistingOrdersActivity.needGoToOrderList()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back calls finishApp rather than the default finish.
        finishApp();
    }

    protected void createNewOrder() {
        mMapFragment.stopListenMyLocation();
        NewOrderInfoActivity.createOrder(this, mOrderAddress, mOrderLatitude, mOrderLongitude);
    }
}
