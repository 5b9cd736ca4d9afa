/*
 * Drives one logged-in session through two transactions that the server pushes, and checks the
 * app's callbacks in order. The first transaction needs a PIN: a wrong PIN ends with INVALID_PIN,
 * the right one with OK, and then the confirmed text is signed. The second is queued with false,
 * and no PIN event is awaited before its confirmation, which is cancelled.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.enums.AstConfirmation;

import java.util.List;

import org.junit.Test;

/** Transactions the server pushes: PIN entry, the text confirmed and signed, or cancelled. */
public class TransactionTest extends SsmsTestBase {

    @Test
    public void pinThenConfirmedTextIsSignedAndACancelEndsIt() throws Exception {
        login();
        server.queueTransaction("Pay 10 EUR to Bob", true);
        assertEquals("onPinRequiredBegin[VIRTUALDEVICE, TRANSACTION]", app.await("onPinRequiredBegin"));
        sdk.doPinRequired(VD, AstConfirmation.OK, "9999");
        // The last field of the PIN end event moves from 2 after the wrong PIN to 3 after the
        // right one, and the assertions fix both values.
        assertEquals("onPinRequiredEnd[VIRTUALDEVICE, INVALID_PIN, 2]", app.await("onPinRequiredEnd"));
        sdk.doPinRequired(VD, AstConfirmation.OK, PIN);
        assertEquals("onPinRequiredEnd[VIRTUALDEVICE, OK, 3]", app.await("onPinRequiredEnd"));
        assertEquals("onTransactionBegin[VIRTUALDEVICE, Pay 10 EUR to Bob, CONFIRMATION_REQUIRED]", app.await("onTransactionBegin"));
        sdk.doTransaction(VD, AstConfirmation.OK, "Pay 10 EUR to Bob");
        assertEquals("onTransactionEnd[VIRTUALDEVICE, OK]", app.await("onTransactionEnd"));
        assertEquals(List.of("Pay 10 EUR to Bob"), server.signed);

        server.queueTransaction("Pay 20 EUR to Eve", false);
        assertEquals("onTransactionBegin[VIRTUALDEVICE, Pay 20 EUR to Eve, CONFIRMATION_REQUIRED]", app.await("onTransactionBegin"));
        sdk.doTransaction(VD, AstConfirmation.CANCEL, "Pay 20 EUR to Eve");
        assertEquals("onTransactionEnd[VIRTUALDEVICE, USER_CANCEL]", app.await("onTransactionEnd"));
        // The list is unchanged after the cancel, so a USER_CANCEL end adds nothing to what the
        // server signed.
        assertEquals(List.of("Pay 10 EUR to Bob"), server.signed);
    }
}
