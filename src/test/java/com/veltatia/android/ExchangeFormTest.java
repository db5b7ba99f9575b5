/*
 * The Exchange account form (layout details), opened as a policy opens it with the account's
 * details in the extras: sent with a field missing it names that field; sent complete it goes to
 * the policy enforcement's createNewExchangeAccount and shows the dialog for its answer (the
 * agent's default Exchange enforcement makes no account and answers -1: not added).
 */
package com.veltatia.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.veltatia.AndroidNitrodeskInterface.ExchangeConfigActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExchangeFormTest {

    @Test
    public void aMissingPasswordIsNamedAndACompleteFormGoesToTheAccountMaker() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.launch();
        Intent form = new Intent(app, ExchangeConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        form.putExtra("id", 12);
        form.putExtra("server", "mail.example.com");
        form.putExtra("email", "ann@example.com");
        form.putExtra("domain", "EXAMPLE");
        form.putExtra("username", "ann");
        form.putExtra("password", "");
        form.putExtra("usedomain", true);
        app.startActivity(form);
        host.pump();
        assertTrue(String.valueOf(host.front()), host.front() instanceof ExchangeConfigActivity);

        host.press("sendButton");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("alertTitle: Password missing"));
        assertTrue(texts.toString(), texts.contains("message: Please enter your password."));
        host.answerDialog("positive");

        host.type("EditText05", "secret");
        host.press("sendButton");
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("alertTitle: Account not added"));
        assertTrue(texts.toString(), texts.contains("message: The mail account could not be set up."));
    }
}
