/*
 * Sends a fixed HTML greeting to all recipients in one call, then sends each recipient the
 * collected files in a separate call, printing each call's boolean result.
 */
package com.elnenor.plus.example;

import java.util.ArrayList;
import java.util.List;

import com.elnenor.plus.Mail;

/**
 * Example caller: arguments with an "@" are recipients, the others are files to attach.
 */
public class MailExample {

    public static void main(String[] args) {

        List<String> sendTo = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        // Each argument lands in exactly one list, so any argument without "@" is taken as a file
        // path.
        for (String arg : args) {
            (arg.contains("@") ? sendTo : files).add(arg);
        }

        Mail mail = new Mail();
        System.out.println("send: " + mail.send("Hello", "<h1>Hello</h1><p>Sent by MailExample.</p>", sendTo));
        for (String to : sendTo) {
            System.out.println("sendWithAttachments to " + to + ": "
                    + mail.sendWithAttachments("Files", "The files are attached.", files, to));
        }

    }

}
