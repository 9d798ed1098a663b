package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Option that writes an e-mail to the receiver of the option file, with its subject.
 */
public class EmailOptionItem extends BaseOptionItem {

    private String mReceiver;

    private String mSubject;

    public EmailOptionItem(Context context) {
        super(context, null, null);
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mReceiver, null));
        if (mSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        }
        // The chooser tells the user when no app can send mail.
        baseOptionFragment.startActivity(Intent.createChooser(intent, getName()));
    }
}
