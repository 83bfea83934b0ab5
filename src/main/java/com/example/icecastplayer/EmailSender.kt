/*
 * Sends one plain-text email through Gmail's SMTP server on port 587 with STARTTLS, logging in as
 * the sender with its app password. Any failure while building or sending the message is caught by
 * runCatching and returned as a failed Result instead of being thrown.
 */
package com.example.icecastplayer

import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

object EmailSender {

    fun sendGmail(
        senderEmail: String,
        appPassword: String,
        recipientEmail: String,
        subject: String,
        body: String
    ): Result<Unit> = runCatching {
        val props = Properties().apply {
            put("mail.smtp.auth", "true")
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.host", "smtp.gmail.com")
            put("mail.smtp.port", "587")
            // Connect, read and write each give up after 15000 milliseconds, so a stalled server
            // ends in a failed Result.
            put("mail.smtp.connectiontimeout", "15000")
            put("mail.smtp.timeout", "15000")
            put("mail.smtp.writetimeout", "15000")
        }

        val session = Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                return PasswordAuthentication(senderEmail, appPassword)
            }
        })

        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(senderEmail))
            // InternetAddress.parse accepts a comma-separated list, so recipientEmail may name
            // several recipients.
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientEmail))
            setSubject(subject)
            setText(body)
        }

        Transport.send(message)
    }
}
