/*
 * Builds the app's dialogs from one lazily created shared instance: error and info alerts, choice
 * prompts, no-connection prompts, progress dialogs, a serial-number prompt and a last-cycle-time
 * display. Most titles, messages and button labels come from resources and pass through
 * NetworkManager.translateString before use. Prompts that take a Callback report the result
 * through onComplete with null as the second argument. The first argument is true for the positive
 * button (the neutral OK in the error-with-listener variant) and false otherwise, except in the
 * serial prompt, which passes the entered text. Most methods return a created but unshown dialog
 * that the caller must show; the serial prompt is returned already showing.
 */
package com.garvovex.mydolphin.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.data.GetStatusRead;

import java.text.DecimalFormat;

/**
 * This Class responsible for all dialogs in the app
 */
public class DialogFactory {

	/**
	 * Set by getInstance on first call and then reused for every later call.
	 */
	private static DialogFactory mInstance = null;
	/**
	 * Created on first request and then handed to every caller; see
	 * getCancelDialogOnClickListener.
	 */
	private CancelDialogOnClickListener mCancelDialogOnClickListener;
	/**
	 * Overwritten by each method that assigns it before use; several other methods call
	 * NetworkManager.getInstance directly instead of using this field.
	 */
	private NetworkManager networkManager;
	private static final String TAG = "DialogFactory";

	public interface DialogItemSelectedListener {
		void onDialogItemSelected(Object selectedItem);
	}
	
	private DialogFactory() {
	}

	/**
	 * Creates the instance on first call; later calls return the same object, so the cached
	 * listener and the networkManager field are shared by all callers.
	 */
	public static DialogFactory getInstance() {
		if (mInstance == null) {
			mInstance = new DialogFactory();
		}
		return mInstance;
	}

	/**
	 * Returns one listener object that cancels whichever dialog it is attached to, so it can be
	 * reused across many dialogs.
	 */
	public CancelDialogOnClickListener getCancelDialogOnClickListener() {
		if (mCancelDialogOnClickListener == null) {
			mCancelDialogOnClickListener = new CancelDialogOnClickListener();
		}
		return mCancelDialogOnClickListener;
	}

	private final class CancelDialogOnClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// cancel, unlike dismiss, also fires the dialog's OnCancelListener if one is set.
			dialog.cancel();
		}
	}
	
	/**
	 * Builds a non-cancelable alert with a translated attention title, the translated message and
	 * one OK button; the null button listener leaves the framework's default dismiss-on-click as
	 * the only action.
	 */
	public AlertDialog createErrorMessageDialog(final Context context,
			final String message) {
		networkManager = NetworkManager.getInstance(context);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(
				networkManager.translateString(context.getResources()
						.getString(R.string.attention)))
				.setCancelable(false)
				.setNeutralButton(
						networkManager.translateString(context.getResources()
								.getString(R.string.ok)), null)
				.setMessage(networkManager.translateString(message));

		return builder.create();
	}
	
	/**
	 * Prompts for a serial number in a full-width text field; unlike the other builders it shows
	 * the dialog itself and returns it already visible.
	 */
	public Dialog createSerialInputDialog(final Activity activity, final Callback callback){
		
	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	 
    alertDialog.setTitle("Serial Number");
    alertDialog.setMessage("Enter serial number");

    final EditText input = new EditText(activity);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.MATCH_PARENT);
    input.setLayoutParams(lp);
    alertDialog.setView(input);

    alertDialog.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	
        	// Only seven or more characters count as valid: 'AB12345' is sent to the callback as
        	// text, while 'AB1234' cancels the dialog and shows a toast, so the user has to reopen
        	// the prompt to try again.
        	if(input.getText().toString().length() > 6){
        		callback.onComplete(input.getText().toString(), null);
        	}else{
        		dialog.cancel();
        		Toast.makeText(activity.getApplicationContext(),"Please enter a valid serial",Toast.LENGTH_SHORT).show();
        	}
           }
    });

    // Closing with NO never calls the callback.
    alertDialog.setNegativeButton("NO",
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        }
    });
    
    return alertDialog.show();
	}
	
	/**
	 * Cancelable variant with the translated default progress text, so the user can close it with
	 * back.
	 */
	public ProgressDialog createProgressDialog(final Context context) {
		final ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(NetworkManager.getInstance(context)
				.translateString(context.getString(R.string.progress_dialog_text)));
		mProgressDialog.setCancelable(true);
		return mProgressDialog;
	}
	
	/**
	 * Non-cancelable variant whose message is the translated resource stringId, so the caller must
	 * dismiss it in code.
	 */
	public ProgressDialog createProgressDialog(final Context context, int stringId) {
		final ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(NetworkManager.getInstance(context)
				.translateString(context.getResources().getString(stringId)));
		mProgressDialog.setCancelable(false);
		return mProgressDialog;
	}
	
	/**
	 * Because an Activity is also a Context, callers passing an Activity get this overload rather
	 * than the Context one.
	 */
	public ProgressDialog createProgressDialog(final Activity activity) {
		final ProgressDialog mProgressDialog = new ProgressDialog(activity);
		// Translates the text only once translations are reported as downloaded; otherwise the
		// untranslated resource text is shown.
		if (DolphinDataManager.getInstance().isTranslateDownloaded()) {
			mProgressDialog.setMessage(NetworkManager.getInstance(activity)
					.translateString(activity.getString(R.string.progress_dialog_text)));
		} else {
			mProgressDialog.setMessage(activity.getString(R.string.progress_dialog_text));
		}

		mProgressDialog.setCancelable(false);
		// With setCancelable(false), back does not cancel the dialog, so this finish runs only
		// when cancel() is called on the dialog in code.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		return mProgressDialog;
	}

	/**
	 * Same alert as createErrorMessageDialog, except that pressing OK also reports true to the
	 * callback.
	 */
	public AlertDialog createErrorMessageDialogWithListener(
			final Context context, final String message, final Callback callback) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				// OK is the only button and is set as neutral, so BUTTON_NEUTRAL is the case that
				// reaches the callback.
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					callback.onComplete(true, null);
					break;

				}
			}
		};

		networkManager = NetworkManager.getInstance(context);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(
				networkManager.translateString(context.getResources()
						.getString(R.string.attention)))
				.setCancelable(false)
				.setMessage(networkManager.translateString(message))
				.setNeutralButton(
						networkManager.translateString(context.getResources()
								.getString(R.string.ok)), dialogClickListener);

		return builder.create();
	}

	/**
	 * Yes/No prompt: Yes reports true and No falls to the default branch and reports false; the
	 * dialog is not cancelable, so one of the two must be pressed.
	 */
	public Dialog createYesNoDialog(final Activity activity,
			final String message, final Callback callback) {

		networkManager = NetworkManager.getInstance(activity);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(networkManager.translateString(activity.getResources()
				.getString(R.string.attention)));
		dialog.setMessage(networkManager.translateString(message));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		// Both buttons share one listener and are told apart by the which argument.
		dialog.setPositiveButton(
				networkManager.translateString(activity.getResources()
						.getString(R.string.yes)), dialogClickListener);
		dialog.setNegativeButton(
				networkManager.translateString(activity.getResources()
						.getString(R.string.no)), dialogClickListener);

		return dialog.create();
	}

	/**
	 * Confirmation prompt whose positive button carries the reset_mydolphin label; that button
	 * reports true and Cancel reports false.
	 */
	public Dialog createDolphinAlertDialog(final Activity activity,
			final String message, final Callback callback) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(R.string.attention)));
		dialog.setMessage(NetworkManager.getInstance(activity).translateString(
				message));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity)
						.translateString(
								activity.getResources().getString(
										R.string.reset_mydolphin)),
				dialogClickListener);
		dialog.setNegativeButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.cancel)),
				dialogClickListener);

		return dialog.create();
	}

	/**
	 * No-connection prompt in which the Settings button reports true and Retry reports false; the
	 * caller decides what each result does.
	 */
	public Dialog noInterentDolphinAlertDialog(final Activity activity,
			final Callback callback) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(
						R.string.no_internet_connection_title)));
		dialog.setMessage(NetworkManager.getInstance(activity).translateString(
				activity.getString(R.string.network_comunication_error)));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					callback.onComplete(false, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(
								R.string.action_settings)),
				dialogClickListener);
		dialog.setNegativeButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.retry)),
				dialogClickListener);

		return dialog.create();
	}

	
	/**
	 * Same title and message as noInterentDolphinAlertDialog but with only the Settings button,
	 * which reports true; the dialog is non-cancelable, so that button is the only way to close
	 * it.
	 */
	public Dialog noInterentOnlySettingsDolphinAlertDialog(final Activity activity,
			final Callback callback) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(
						R.string.no_internet_connection_title)));
		dialog.setMessage(NetworkManager.getInstance(activity).translateString(
				activity.getString(R.string.network_comunication_error)));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					callback.onComplete(false, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(
								R.string.action_settings)),
				dialogClickListener);
		
		return dialog.create();
	}
	
	
	/**
	 * Like noInterentDolphinAlertDialog but shows the no_connection_firt_time message; Settings
	 * reports true and Retry reports false.
	 */
	public Dialog noInterentDolphinAlertDialogFirst(final Activity activity,
			final Callback callback) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(
						R.string.no_internet_connection_title)));
		dialog.setMessage(NetworkManager.getInstance(activity).translateString(
				activity.getString(R.string.no_connection_firt_time)));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					callback.onComplete(false, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(
								R.string.action_settings)),
				dialogClickListener);
		dialog.setNegativeButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.retry)),
				dialogClickListener);

		return dialog.create();
	}

	/**
	 * Error prompt for the given message in which Retry reports true and Contact reports false.
	 */
	public Dialog createContactusDialog(final Activity activity,
			final String message, final Callback callback) {

		networkManager = NetworkManager.getInstance(activity);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(networkManager.translateString(activity.getResources()
				.getString(R.string.attention)));
		dialog.setMessage(networkManager.translateString(message));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);// Try again
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				networkManager.translateString(activity.getResources()
						.getString(R.string.retry)), dialogClickListener);
		dialog.setNegativeButton(
				networkManager.translateString(activity.getResources()
						.getString(R.string.contact)), dialogClickListener);

		return dialog.create();
	}

	/**
	 * Dismissable info dialog; the title and message are shown as given without translation, and
	 * only the OK label is translated.
	 */
	public Dialog createInfoDialog(final Activity activity, String title,
			final String message) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.ok)),
				dialogClickListener);

		return dialog.create();
	}

	/**
	 * Shows the last cycle's length from getStatusRead inside the inflated view_last_cycle_result
	 * layout, which must contain a TextView with id message.
	 */
	public Dialog createLastCycleResultDialog(final Activity activity,
			GetStatusRead getStatusRead) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(R.string.last_cycle_result)));
		
		final View view = activity.getLayoutInflater().inflate(
				R.layout.view_last_cycle_result, null);
		TextView message = (TextView) view.findViewById(R.id.message);
		dialog.setView(view);
		dialog.setCancelable(true);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.ok)),
				dialogClickListener);

		// split the last cycle length in minutes into hours and minutes,
		// then show it as hours:minutes:seconds
		DecimalFormat formatter = new DecimalFormat("##");
		// Whole hours and leftover minutes come from the minute count; seconds are read
		// separately. For 125 min and 7 s this gives hours 2 and minutes 5, and the '##' pattern
		// adds no leading zeros, so the text is 2:5:7.
		int hours = getStatusRead.getLastCycleLengthMin() / 60;
		int minutes = getStatusRead.getLastCycleLengthMin() % 60;
		int seconds = getStatusRead.getLastCycleLengthSec();
		String str = formatter.format(hours) + ":" + formatter.format(minutes)
				+ ":" + formatter.format(seconds);
		// Setting the text after setView still shows in the dialog, because the builder holds this
		// same view object.
		message.setText(str);

		return dialog.create();
	}

	/**
	 * Non-cancelable no-connection notice with only an OK button, which reports true to the
	 * callback.
	 */
	public Dialog noInternetLoggedInAlertDialog(final Activity activity,
			final Callback callback) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(NetworkManager.getInstance(activity).translateString(
				activity.getResources().getString(
						R.string.no_internet_connection_title)));
		dialog.setMessage(NetworkManager.getInstance(activity).translateString(
				activity.getString(R.string.network_comunication_error)));
		dialog.setCancelable(false);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// dismiss the dialog
				dialog.dismiss();

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onComplete(true, null);
					break;
				default:
					callback.onComplete(false, null);
					break;
				}
			}
		};
		dialog.setPositiveButton(
				NetworkManager.getInstance(activity).translateString(
						activity.getResources().getString(R.string.ok)),
				dialogClickListener);

		return dialog.create();
	}
}
