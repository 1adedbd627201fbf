/*
 * Converts the user's cash balance into coins. It loads the balance and the cash-to-coin ratio,
 * lets the user pick one of a fixed set of coin amounts, shows the cash that amount needs, and
 * submits the exchange. The info, cash, cost and button views stay invisible from initViews until
 * loadExchangeInfo succeeds. That load runs on every onStart, from the refresh menu item, and from
 * the back button of the success dialog. The ratio field links the loaded info to the spinner's
 * cost text, which stays unset while the ratio is 0.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.adapter.BondListAdapter;
import cn.cyvetia.api.ExchangeApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends BaseActivity {
    private Context mContext = null;

    private TextView cashText = null;
    private TextView ratioText = null;
    private Spinner coinSpinner = null;
    /**
     * Coin amounts offered in the spinner; the selected position indexes this array both for the
     * cost text and for the exchange request.
     */
    private Integer[] coinOptions = new Integer[] {100, 500, 1000, 10000, 50000};
    private BondListAdapter coinAdapter = null;
    private TextView needCashText = null;
    private ProgressButton doButton = null;
    private ProgressBar progressBar = null;

    /**
     * Coins per yuan as sent by the server; it stays 0 until the first successful info load.
     */
    private int ratio = 0;

    /**
     * One listener serves both the recharge button and the exchange button, which it tells apart
     * by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.exchange_activity_cash_button: {
                    // Returning from recharge runs onStart again, which reloads the balance.
                    Intent intent = new Intent(mContext, RechargeActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.exchange_activity_do: {
                    // Declared final so the success callback can put the same amount in its
                    // message.
                    final int amount = coinOptions[coinSpinner.getSelectedItemPosition()];
                    ExchangeApi.exchangeCoin(amount, new JsonRequestCallback<String>() {
                        @Override
                        public void onStart() {
                            doButton.showLoadingState();
                        }

                        @Override
                        public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseBody) {
                            // The response body is not parsed, so onSuccess receives null and
                            // relies only on the captured amount.
                            return null;
                        }

                        @Override
                        public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String origionalResponse) {
                            doButton.showNormalState();
                        }

                        @Override
                        public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                            // Confirm closes the activity; back keeps it open and reloads the
                            // balance and ratio.
                            com.alertdialogpro.AlertDialogPro.Builder ad = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
                            ad.setMessage("您成功兑换"+amount+getString(R.string.unit_bi_label));
                            ad.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            ad.setNegativeButton(R.string.back_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadExchangeInfo();
                                }
                            });
                            ad.show();
                        }

                        @Override
                        public void onError(int statusCode, Map<String, List<String>> headers, String errorResponse) {
                            Toaster.showError(mContext, statusCode, errorResponse, true);
                        }
                    });
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_activity);

        // Must run before initViews, which hands the adapter built here to the spinner.
        initAdapter();
        initViews();
    }

    private void initAdapter() {
        mContext = this;
        coinAdapter = new BondListAdapter(mContext, R.layout.exchange_list_item_spinner_type_item, coinOptions);
    }

    private void initViews() {
        initToolbar(R.id.exchange_activity_toolbar);

        cashText = (TextView) findViewById(R.id.exchange_activity_cash_text);
        findViewById(R.id.exchange_activity_cash_button).setOnClickListener(clickListener);
        ratioText = (TextView) findViewById(R.id.exchange_activity_ratio_text);

        coinSpinner = (Spinner) findViewById(R.id.exchange_activity_coin);
        coinSpinner.setAdapter(coinAdapter);
        coinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the text until a ratio is known, which avoids dividing by zero. With a
                // ratio of 10, picking 500 shows 50 before the yuan label; integer division drops
                // any remainder.
                if(ratio != 0) {
                    needCashText.setText("需要"+(coinOptions[position]/ratio)+getString(R.string.unit_yuan_label));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                needCashText.setText("");
            }
        });

        needCashText = (TextView) findViewById(R.id.exchange_activity_need_cash);
        doButton = (ProgressButton) findViewById(R.id.exchange_activity_do);
        doButton.setOnClickListener(clickListener);

        progressBar = (ProgressBar) findViewById(R.id.exchange_activity_progressbar_loading);

        // Uses INVISIBLE rather than GONE, so the layout keeps its space; showContent reveals
        // these views only after a successful load.
        hideContent();
    }

    private void hideContent() {
        findViewById(R.id.exchange_activity_info_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.exchange_activity_cash_container).setVisibility(View.INVISIBLE);
        needCashText.setVisibility(View.INVISIBLE);
        doButton.setVisibility(View.INVISIBLE);
    }

    private void showContent() {
        findViewById(R.id.exchange_activity_info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.exchange_activity_cash_container).setVisibility(View.VISIBLE);
        needCashText.setVisibility(View.VISIBLE);
        doButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading here refreshes the balance each time the activity becomes visible again.
        loadExchangeInfo();
    }

    private void loadExchangeInfo() {
        ExchangeApi.getExchangeInfo(new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {
                // The progress bar is shown for the request and hidden again in onComplete.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public JSONObject parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseBody) throws JSONException {
                return new JSONObject(responseBody);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String origionalResponse) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject response) {
                String cash = response.optString("cash");
                // This local variable shadows the field, so the assignment below qualifies it;
                // Integer.parseInt requires the value to be a decimal integer string.
                String ratio = response.optString("ratio");

                cashText.setText(cash + getString(R.string.unit_yuan_label));
                ExchangeActivity.this.ratio = Integer.parseInt(ratio);
                // With a ratio of 10, the text reads 1, the yuan label, =, 10, and the coin label.
                ratioText.setText("1"+getString(R.string.unit_yuan_label)+"="+ratio+getString(R.string.unit_bi_label));

                showContent();
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String errorResponse) {
                // If no load has succeeded yet, the content stays hidden and the ratio stays 0
                // after this toast.
                Toaster.showError(mContext, statusCode, errorResponse, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Adds the refresh item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Reloads the info without changing the current spinner selection.
                loadExchangeInfo();
                break;

            default:
                // Any other item is passed to the base class, and its result is returned.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
