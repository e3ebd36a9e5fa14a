package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.dorrotro.android.utils.R;
import com.garletra.android.utils.MessageBox;

/**
 * Shows the message boxes that MessageBox posts: what 1 an OK box, 2 an error box, 3 an OK box
 * whose button goes to the box's click listener. The message text is in obj.
 */
public final class MessageBoxHandler extends Handler {
    final MessageBox box;

    public MessageBoxHandler(MessageBox box) {
        this.box = box;
    }

    @Override
    public void handleMessage(Message msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MessageBox.getActivity(box))
                .setMessage((String) msg.obj)
                .setCancelable(false);
        switch (msg.what) {
            case 1:
                builder.setTitle(R.string.app_name).setPositiveButton(R.string.ok, null);
                break;
            case 2:
                builder.setTitle(R.string.fatal_error).setPositiveButton(R.string.ok, null);
                break;
            case 3:
                builder.setTitle(R.string.app_name).setPositiveButton(R.string.ok, MessageBox.getClickListener(box));
                break;
            default:
                return;
        }
        MessageBox.setDialog(box, builder.show());
    }
}
