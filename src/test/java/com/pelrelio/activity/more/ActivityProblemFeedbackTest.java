/*
 * Drives the problem feedback page against a local SMTP server whose address is stored in the
 * preferences. An empty report is refused with a toast and the page stays open. A filled report is
 * mailed and the page closes. Once the server is closed, a send shows the failure toast. The
 * received mail is taken apart to check the Base64-encoded subject and body and the attached
 * database file.
 */
package com.pelrelio.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.SmtpServer;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivityProblemFeedbackTest {
    @After
    public void tearDown() {
        DeviceManager.getInstance().xmLogout();
    }

    @Test
    public void feedbackIsMailedWithTheDatabaseAttachedAndEmptyTextIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String user = AppSdk.login();
        // Creates an empty data.db so the page has a database file to attach. Its filename is
        // looked for in the mail later.
        app.openOrCreateDatabase("data.db", Context.MODE_PRIVATE, null).close();
        Intent open = new Intent(app, ActivityProblemFeedback.class);
        // try-with-resources closes the server at the end of the block. That closed server is what
        // makes the final send fail.
        try (SmtpServer mailServer = new SmtpServer()) {
            app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit()
                    .putString("feedback_mail_server", mailServer.address()).commit();

            ActivityProblemFeedback empty = AppSdk.start(ActivityProblemFeedback.class, open);
            MoreScreens.click(empty.findViewById(R.id.problem_btn_send));
            AppSdk.waitForToast(empty, R.string.problem_or_proposal);
            assertFalse(empty.isFinishing());

            ActivityProblemFeedback page = AppSdk.start(ActivityProblemFeedback.class, open);
            // The text is set inside onMain because views must be changed on the main thread.
            MoreScreens.onMain(() -> {
                ((TextView) page.findViewById(R.id.problem_feed_back)).setText("Live view");
                ((TextView) page.findViewById(R.id.problem_describ)).setText("The picture freezes");
            });
            MoreScreens.click(page.findViewById(R.id.problem_btn_send));
            // The page is already finishing right after send is tapped, before the thanks toast is
            // awaited.
            assertTrue(page.isFinishing());
            AppSdk.waitForToast(page, R.string.thanks_for_your_proposal);

            assertEquals(1, mailServer.mails().size());
            SmtpServer.Mail mail = mailServer.mails().get(0);
            assertEquals("developer@support.example", mail.to.get(0));
            // The subject is an encoded word. The 19 characters skipped are the length of the
            // marker "Subject: =?UTF-8?B?", and the Base64 text runs up to the closing "?=".
            // Decoded, it must contain the user name and end with the feedback title.
            String subject = mail.data.substring(mail.data.indexOf("Subject: =?UTF-8?B?") + 19);
            subject = new String(Base64.decode(subject.substring(0, subject.indexOf("?=")), 0), StandardCharsets.UTF_8);
            assertTrue(subject, subject.contains("Username:" + user) && subject.endsWith("subject:Live view"));
            // Splitting the raw mail on blank lines, the third piece is taken as the Base64 body
            // part. It is cut at the next "--" boundary before decoding.
            String text = mail.data.split("\r\n\r\n")[2];
            String body = new String(Base64.decode(text.substring(0, text.indexOf("--")), 0), StandardCharsets.UTF_8);
            assertTrue(body, body.endsWith("content:The picture freezes"));
            assertTrue(mail.data.contains("filename=\"data.db\""));
        }
        // The server is now closed, so the same kind of send must fail with the failure toast.
        ActivityProblemFeedback offline = AppSdk.start(ActivityProblemFeedback.class, open);
        MoreScreens.onMain(() -> ((TextView) offline.findViewById(R.id.problem_describ)).setText("again"));
        MoreScreens.click(offline.findViewById(R.id.problem_btn_send));
        AppSdk.waitForToast(offline, R.string.failed_to_send_message);
    }
}
