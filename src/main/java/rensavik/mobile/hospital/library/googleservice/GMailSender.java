package rensavik.mobile.hospital.library.googleservice;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail through the inquiry mail server by SMTP (JavaMail), logging in with the
 * account given to the constructor.
 */
public class GMailSender extends Authenticator {
    /** 문의 메일 발송 서버 */
    private static final String MAIL_HOST = "smtp.mailhost.example";
    private static final String MAIL_PORT = "587";

    private final String user;
    private final String password;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", MAIL_HOST);
        props.setProperty("mail.smtp.port", MAIL_PORT);
        // Logs in when the server offers AUTH. Plain SMTP: STARTTLS is not used.
        props.setProperty("mail.smtp.auth", "true");

        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * Sends the mail and returns when the server has accepted it; throws if it was not sent.
     * Callers call this from the UI thread, where network access is not allowed, so the sending
     * runs on a worker thread and this method waits for it.
     *
     * @param recipients one address, or several separated by commas
     */
    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        final Exception[] error = new Exception[1];

        Thread thread = new Thread(() -> {
            try {
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(sender));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
                message.setSubject(subject, "UTF-8");
                message.setText(body, "UTF-8");
                message.setSentDate(new Date());
                Transport.send(message);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        thread.join();

        if (error[0] != null) {
            throw error[0];
        }
    }
}
