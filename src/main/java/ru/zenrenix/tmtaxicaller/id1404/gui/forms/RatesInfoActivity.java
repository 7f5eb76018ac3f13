/*
 * Shows the office's rate text. The screen enables the up arrow and inflates its layout, then asks
 * OfficeInfoCache for the office information. When the listener fires, it writes only the rates
 * field into a text view.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;

import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OfficeInfoCache;

public class RatesInfoActivity extends TaxiCallerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_rates_info);
		
		setupInfo();	
	}

	private void setupInfo(){
		final TextView ratesInfo = (TextView) findViewById(R.id.ratesInfo);
		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
		infoProvider.get(new ApiWrapper.OfficeInfoListener() {			
			@Override
			public void onResult(String name, String phone, String site, String email, String description, String rates) {
				ratesInfo.setText(rates);
			}

		});

	}
	
	@Override
	protected int getIgnoredMenuItemId() {
		// Marks the rates menu item as the ignored one while this screen is showing.
		return R.id.viewRates;
	}
	
	@Override
	public boolean isSupportingActivity() {
		return true;
	}

}
