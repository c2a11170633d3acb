/*
 * Builds the app's alert dialogs from parallel tables that are all indexed by one dialog id, 0 to
 * 13, since every table has fourteen entries. showDialog stores the id in the fragment arguments,
 * and onCreateDialog reads it back to pick the title, icon, message and buttons. The
 * setPositiveButton, setNeutralButton and setNegativeButton methods change the static button
 * tables before a dialog is shown. Those changes persist for every later showing of that id.
 * dismissDialog finds a shown dialog through the same tag that showDialog used. An id outside 0 to
 * 13 fails on the first table lookup.
 */
package app.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.ralrotec.avpn.R;
import text.util.TextBuilder;

public class AvpnDialogFragment extends DialogFragment
{

	/**
	 * Ids 6 and 7 share one title, and ids 10 to 13 share another.
	 */
	public int[] titles = {R.string.updateDialogTitle, R.string.installSuccesfulDialogTitle, R.string.encryptionUnsupportedDialogTitle, R.string.suggestTimeDialogTitle, R.string.enrollingDialogTitle, R.string.networkErrorDialogTitle, R.string.unregisterDialogTitle, R.string.unregisterDialogTitle, R.string.installDialogTitle, R.string.setPolicyDialogTitle, R.string.enrollFailedDialogTitle, R.string.enrollFailedDialogTitle, R.string.enrollFailedDialogTitle, R.string.enrollFailedDialogTitle};
	/**
	 * A zero entry means the table has no message. onCreateDialog then shows a progress bar
	 * instead, unless the caller passed its own text. Ids 0, 4, 7 and 8 are zero.
	 */
	public int[] messages = {0, R.string.installSuccessfulDialogMessage, R.string.encryptionUnsupportedDialogMessage, R.string.suggestTimeDialogMessage, 0, R.string.networkErrorDialogMessage, R.string.unregisterDialogMessage, 0, 0, R.string.setPolicyDialogMessageHeader, R.string.enrollFailedDialogMessage, R.string.enrollFailedPleaseContactDialogMessage, R.string.invalidEnrollCredentialsDialogMessage, R.string.enrollFailedInvalidDeviceType};
	/**
	 * Zero means the dialog gets no icon.
	 */
	public int[] icons = {android.R.drawable.ic_dialog_alert, 0, android.R.drawable.ic_dialog_alert, 0, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, 0, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert};
	/**
	 * Used both as the FragmentManager tag and in log text, so dismissDialog can only find dialogs
	 * that showDialog added with this tag.
	 */
	public static String[] dialogTags = {"Updating", "InstallSuccess", "EncryptionUnsupported", "SuggestTime", "Enrolling", "NetworkError", "UnregisterWarning", "Unregistering", "Installing", "SetPolicy", "EnrollFailedGeneric", "EnrollFailedGenericContact", "EnrollFailedInvalidCredentials", "EnrollFailedInvalidDevice"};
	public static DialogInterface.OnClickListener[] neutralListeners;
	/**
	 * All start null, so no dialog has a positive button until setPositiveButton installs a
	 * listener. For example, RegisterLoaderCallbacks installs one for id 3.
	 */
	public static DialogInterface.OnClickListener[] positiveListeners = {null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	public static DialogInterface.OnClickListener[] negativeListeners;
	/**
	 * Shared by the entries whose button only closes the dialog. It sets
	 * ProfileUtils.pendingDialog to -1 before dismissing.
	 */
	public static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			ProfileUtils.pendingDialog = -1;
			dialog.dismiss();
		}
	};
	public static int[] positiveLabels;
	public static int[] neutralLabels;
	public static int[] negativeLabels;
	public static boolean[] cancelableFlags;

	static {
		// Ids 1, 5 and 10 to 13 start with a neutral button that only dismisses. Each is paired
		// with the OK label in neutralLabels.
		neutralListeners = new DialogInterface.OnClickListener[] {null, dismissListener, null, null, null, dismissListener, null, null, null, null, dismissListener, dismissListener, dismissListener, dismissListener};
		// Only ids 3 and 6 start with a negative, dismissing Cancel button.
		negativeListeners = new DialogInterface.OnClickListener[] {null, null, null, dismissListener, null, null, dismissListener, null, null, null, null, null, null, null};
		// All zero, so a positive label comes only from setPositiveButton.
		positiveLabels = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		neutralLabels = new int[] {0, R.string.ok, 0, 0, 0, R.string.ok, 0, 0, 0, 0, R.string.ok, R.string.ok, R.string.ok, R.string.ok};
		negativeLabels = new int[] {0, 0, 0, R.string.cancel, 0, 0, R.string.cancel, 0, 0, 0, 0, 0, 0, 0};
		// Only ids 1 and 3 can be cancelled with back or an outside touch.
		cancelableFlags = new boolean[] {false, true, false, true, false, false, false, false, false, false, false, false, false, false};
	}

	/**
	 * Does nothing when no fragment with the id's tag is attached, so it can be called for a
	 * dialog that is not showing.
	 */
	public static void dismissDialog(int dialogId, FragmentManager fragmentManager)
	{
		String tag = dialogTags[dialogId];
		AvpnDialogFragment dialogFragment = (AvpnDialogFragment)fragmentManager.findFragmentByTag(tag);
		if (dialogFragment != null) {
			Log.d("com.ralrotec.officevpn.AvpnDialogFragment", TextBuilder.newBuilder("Removing ").append(dialogTags[dialogId]).append(" dialog with tag ").append(tag).toString());
			dialogFragment.dismiss();
		}
	}

	/**
	 * A zero label or a null listener leaves the current entry as it is, so these setters can
	 * replace a button but never remove one.
	 */
	public static void setPositiveButton(int dialogId, int labelId, DialogInterface.OnClickListener onClickListener) {
		if (labelId != 0) {
			positiveLabels[dialogId] = labelId;
		}
		if (onClickListener != null) {
			positiveListeners[dialogId] = onClickListener;
		}
	}

	public static void setNeutralButton(int dialogId, int labelId, DialogInterface.OnClickListener onClickListener) {
		if (labelId != 0) {
			neutralLabels[dialogId] = labelId;
		}
		if (onClickListener != null) {
			neutralListeners[dialogId] = onClickListener;
		}
	}

	public static void setNegativeButton(int dialogId, int labelId, DialogInterface.OnClickListener onClickListener) {
		if (labelId != 0) {
			negativeLabels[dialogId] = labelId;
		}
		if (onClickListener != null) {
			negativeListeners[dialogId] = onClickListener;
		}
	}

	/**
	 * A non-null, non-empty message replaces the table message. The id is stored in the
	 * arguments so that onCreateDialog can rebuild the dialog from it.
	 */
	public static void showDialog(int dialogId, FragmentManager fragmentManager, String message)
	{
		String tag = dialogTags[dialogId];
		Log.d("com.ralrotec.officevpn.AvpnDialogFragment", TextBuilder.newBuilder("Adding ").append(dialogTags[dialogId]).append(" dialog with tag ").append(tag).toString());
		Bundle bundle = new Bundle();
		bundle.putInt("dialogId", dialogId);
		if ((message != null) && (!message.isEmpty()))
			bundle.putString("dialogMessage", message);
		AvpnDialogFragment dialogFragment = new AvpnDialogFragment();
		// Cancelability comes from the table and is set before show, so it applies from the first
		// frame.
		dialogFragment.setCancelable(cancelableFlags[dialogId]);
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, tag);

	}

	public void onCreate(Bundle savedInstanceState)
	{
		// The fragment is not retained across configuration changes. Its replacement rebuilds the
		// dialog from the id and message in the arguments.
		setRetainInstance(false);
		super.onCreate(savedInstanceState);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int dialogId = getArguments().getInt("dialogId");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titles[dialogId]);
		if (this.icons[dialogId] != 0) {
			builder.setIcon(this.icons[dialogId]);
		}
		// A passed message takes priority over the table. For example, showDialog(5, fm, "x")
		// displays "x" rather than the network error text.
		String message = getArguments().getString("dialogMessage");
		if (message != null)
			builder.setMessage(message);
		else if (messages[dialogId] != 0)
			builder.setMessage(messages[dialogId]);
		else {
			builder.setView(new ProgressBar(getActivity()));
		}
		// A button is added only when its listener is non-null, so a label set without a listener
		// produces no button.
		if (positiveListeners[dialogId] != null) {
			builder.setPositiveButton(positiveLabels[dialogId], positiveListeners[dialogId]);
		}
		if (neutralListeners[dialogId] != null) {
			builder.setNeutralButton(neutralLabels[dialogId], neutralListeners[dialogId]);
		}
		if (negativeListeners[dialogId] != null) {
			builder.setNegativeButton(negativeLabels[dialogId], negativeListeners[dialogId]);
		}
		return builder.create();
	}
}
