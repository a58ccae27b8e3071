/*
 * Starts a purchase of one product when a view is clicked or a dialog's positive button is
 * pressed. Both paths first reconnect the billing service when it reports that need, then request
 * the purchase. When the request returns false, a non-cancelable dialog explains that billing is
 * unsupported and offers a learn more button that opens the help URL. View clicks use the view's
 * context, and dialog clicks use the context given at construction.
 */
package com.telvarix.vsetv.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telvarix.vsetv.billing.googleplay.BillingService;

/**
 * Purchase listener checks whether or not billing is supported for the product.
 */
public final class PurchaseClickListener implements DialogInterface.OnClickListener, View.OnClickListener
{

    private final String productId;
    private final BillingService billingService;
    private final Context context;


    public PurchaseClickListener(String productId, BillingService billingService, Context context) {
        this.productId = productId;
        this.billingService = billingService;
        this.context = context;
    }

    /**
     * Check billing.
     *
     * @param view {@link View}.
     */
    @Override
    public final void onClick(View view)
    {
        checkBillingSupport(view.getContext());
    }

    /**
     * Checks whether or not billing is supported and if not supported launch a dialog.
     *
     * @param context {@link Context}.
     */
    private void checkBillingSupport(final Context context)
    {
        if (billingService.needsReconnect())
        {
            billingService.reconnect();
        }
        // A false result is treated as billing not supported for this product.
        boolean purchaseSupported = billingService.requestPurchase(productId);
        if (!purchaseSupported)
        {
            // Parsed before the dialog is built so that the inner listener can capture it as a
            // final local.
            final Uri uri = Uri.parse(context.getString(R.string.help_url));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The positive button has no listener, so OK only closes the dialog.
            builder.
                    setTitle(R.string.billing_not_supported_title).
                    setIcon(android.R.drawable.stat_sys_warning).
                    setMessage(R.string.billing_not_supported_message).
                    setCancelable(false).
                    setPositiveButton(android.R.string.ok, null).
                    setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialoginterface, int i)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    });
            AlertDialog alertdialog = builder.create();
            alertdialog.show();
        }
    }

    /**
     * On the positive button checks support of billing again.
     *
     * @param dialoginterface {@link DialogInterface}
     */
    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        switch (i)
        {
            // Only the positive button retries; every other button does nothing.
            case DialogInterface.BUTTON_POSITIVE:
                checkBillingSupport(context);
                break;
            default:
                break;
        }
    }
}
