/*
 * Shows the taxi office's contact card. setupControls binds the text views and asks
 * OfficeInfoCache for the data. When the listener fires, the fields are filled, and only then does
 * setupHandlers make the phone, site and email views open the dialer, a browser or an email
 * client. Each launch catches ActivityNotFoundException and shows an error message when no app can
 * handle the intent.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OfficeInfoCache;

public class OfficeInfoActivity extends TaxiCallerActivity {
    //~ Instance fields.........................................................................................
    private TextView mNameText;
    private TextView mPhoneText;
    private TextView mSiteText;
    private TextView mEmailText;
    private TextView mDescriptionText;

    //~ Methods................................................................................................
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_taxi_info);
        setupControls();
    }

    private void setupControls() {
        mNameText = (TextView)findViewById(R.id.nameText);
        mPhoneText = (TextView)findViewById(R.id.phoneText);
        mSiteText = (TextView)findViewById(R.id.siteText);
        mEmailText = (TextView)findViewById(R.id.emailText);
        mDescriptionText = (TextView)findViewById(R.id.descriptionText);

        OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
        infoProvider.get(new ApiWrapper.OfficeInfoListener() {
            @Override
            public void onResult(String name, String phone, String site, String email, String info, String rates) {
                // Turns each literal backslash followed by n in the name into a real line break.
                mNameText.setText(name.replace("\\n", "\n"));
                mPhoneText.setText(phone);
                mSiteText.setText(site);
                mEmailText.setText(email);
                mDescriptionText.setText(info);

                // Handlers are attached only after the data arrives, so taps on the empty fields
                // before then do nothing.
                setupHandlers();
            }
        });
    }

    protected void setupHandlers() {
        mPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                String number = "tel:" + mPhoneText.getText();
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(number));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoPhoneClientFound);
                }
            }
        });

        mSiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mSiteText.getText().toString();
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoBrowserFound, url);
                }
            }
        });

        mEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipients; here it holds the single address
                // shown.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmailText.getText().toString()});
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                try {
                    startActivity(emailIntent);

                } catch (ActivityNotFoundException e) {
                    MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoEmailClientFound);
                }
            }
        });
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // Tells the base class which menu item to ignore on this screen.
        return R.id.aboutOffice;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
