package ru.valvaza.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.valvaza.capsapi.CAPS;

/**
 * A cashier app's use of the CAPS client library: it connects, runs the commands given on the
 * command line (TYPE[:amount[:currency[:rrn]]], comma-separated) one after another, prints what the
 * payment service shows and answers, and closes:
 * mvn -q test -Dtest=CashierExample -Dcommands=SALE:1000:643,END_TRANSACTION
 * With -Dservice=absent the payment service is not installed on the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost(true);
        if (!"absent".equals(System.getProperty("service"))) {
            host.installCapsService(1, "1.0.2512");
        }
        List<CAPS.CommandResult> results = new ArrayList<>();
        CAPS caps = new CAPS(host.app, "Kassa", new CAPS.CAPSEvent() {
            @Override
            public void resultCommand(CAPS.CommandResult result) {
                print(result);
                results.add(result);
            }

            @Override
            public void displayMessage(int coding) {
                System.out.println("Display message: " + coding);
            }
        });

        for (String command : System.getProperty("commands", "SALE:1000:643,END_TRANSACTION").split(",")) {
            String[] fields = (command + ":::").split(":", -1);
            System.out.println("Command: " + command);
            int sent = results.size();
            caps.CAPSCommand(new CAPS.CommandRequest(CAPS.eOperType.valueOf(fields[0]))
                    .setAmount(fields[1]).setCurrency(fields[2]).setRRN(fields[3]));
            if (!host.runUntil(() -> results.size() > sent, 60000)) {
                System.out.println("No result within a minute");
            }
        }
        caps.Close();
        host.runUntil(() -> true, 0);
    }

    private static void print(CAPS.CommandResult result) {
        System.out.println("Result: " + result.getCommandType() + ", error " + result.getErrCode() + " (" + result.getErrDescription() + ")");
        CAPS.TransactionData data = result.getTransactionData();
        if (data != null && data.getTransactionOperType() != CAPS.eOperType.ERROR) {
            System.out.println("  transaction " + data.getTransactionOperType() + ", amount " + data.getAmount()
                    + ", currency " + data.getCurrency() + ", RRN " + data.getRRN());
        }
    }
}
