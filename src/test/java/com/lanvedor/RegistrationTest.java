package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;
import com.lanvedor.ui.RegistrationScreen;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 3: registration by SMS, reached from the QR screen. */
class RegistrationTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    /**
     * Item 4 of the form is the status line; items 2 and 3 are the phone and code fields filled
     * below.
     */
    private static String status(RegistrationScreen form) {
        return ((StringItem) form.get(4)).getText();
    }

    @Test
    void requestsAndVerifiesTheCode() throws Exception {
        // A 600 s pairing delay keeps the QR scan from completing while the test runs.
        Handset.startStandIns(600_000);
        Handset.launch();
        Handset.awaitScreen(QRCodeScreen.class);
        // In the stand-in's world an account's device ID is its number.
        AccountStore.getInstance().setDeviceId("5511912345678");
        Handset.command("Registrar por SMS");
        RegistrationScreen form = Handset.awaitScreen(RegistrationScreen.class);

        Handset.command("Pedir Código");
        // Checked at once, with no await, because the empty phone is refused before any request.
        assertEquals("Por favor digite o telefone.", status(form));
        ((TextField) form.get(2)).setString("11912345678");
        Handset.command("Pedir Código");
        String code = Handset.smsCode("+55 11912345678");
        // The SMS code is printed before the form shows the answer, so the status is polled.
        Handset.await("the request's answer", () -> status(form).startsWith("Sucesso"));

        Handset.command("Verificar");
        assertEquals("Digite o código recebido.", status(form));
        ((TextField) form.get(3)).setString(code.equals("000000") ? "111111" : "000000");
        Handset.command("Verificar");
        Handset.await("the refusal", () -> status(form).startsWith("Erro") && status(form).contains("403"));
        assertFalse(AccountStore.getInstance().isRegistered());

        ((TextField) form.get(3)).setString(code);
        Handset.command("Verificar");
        Handset.awaitScreen(ChatListCanvas.class);
        AccountStore account = AccountStore.getInstance();
        assertTrue(account.isRegistered());
        assertEquals("55", account.getCountryCode());
        assertEquals("11912345678", account.getPhoneNumber());
        assertEquals(32, account.getAuthToken().length());
        Handset.await("the sync", () -> Handset.console().contains("5511912345678/sync -> 200"));
        // The socket server takes the token the bridge gave.
        Handset.await("the socket login", () -> Handset.console().contains("[socket] 5511912345678 logged in"));
        assertTrue(SocketConnectionManager.getInstance().isConnected());
    }
}
