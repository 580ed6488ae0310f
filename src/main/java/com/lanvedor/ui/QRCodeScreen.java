/*
 * Shows a pairing QR code fetched from the server and polls until the bridge reports a connection,
 * then marks the account registered and switches to the chat list. The constructor loads the
 * spinner frames and starts polling. startPolling launches two threads: the poll thread runs
 * run(), and the animation thread advances the spinner. Both loop while isPolling is true, and
 * they share qrImage, statusText and currentFrame with paint. The spinner stops once qrImage is
 * set, and run fetches only while qrImage is null, so clearing qrImage makes the screen fetch
 * again. stopPolling clears the flag and interrupts the threads, and each command that leaves the
 * screen calls it first.
 */
package com.lanvedor.ui;

import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.net.NetworkUtil;
import com.lanvedor.storage.AccountStore;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class QRCodeScreen extends Canvas implements CommandListener, Runnable {
    private ScreenController controller;
    private Image qrImage;
    /**
     * Twelve spinner frames indexed by currentFrame. A slot whose resources both fail to load
     * stays null, and paint then draws a text placeholder instead.
     */
    private Image[] loadingFrames;
    private int currentFrame = 0;
    /**
     * Non-null while a spinner thread is registered. It is read and written under this screen's
     * monitor.
     */
    private Thread animThread;
    /**
     * Text drawn at the bottom of the canvas. Any value starting with "Erro" is drawn in red by
     * paint.
     */
    private String statusText = "Conectando ao servidor (qr-bridge.example)...";
    /**
     * Loop condition for both background threads. It is written under the monitor but read by the
     * loops without it.
     */
    private boolean isPolling = false;
    private Thread pollThread;

    private Command refreshCmd;
    private Command skipCmd;
    private Command smsCmd;
    private Command exitCmd;

    public QRCodeScreen(ScreenController controller) {
        this.controller = controller;
        
        refreshCmd = new Command("Atualizar QR", Command.OK, 1);
        skipCmd = new Command("Pular QR", Command.SCREEN, 2);
        smsCmd = new Command("Registrar por SMS", Command.SCREEN, 2);
        exitCmd = new Command("Sair", Command.EXIT, 3);
        
        addCommand(refreshCmd);
        addCommand(skipCmd);
        addCommand(smsCmd);
        addCommand(exitCmd);
        setCommandListener(this);

        // Carregar frames do spinner
        loadLoadingAssets();

        // Iniciar polling em background
        startPolling();
    }

    /**
     * Tries /loading_i.png for each of the 12 slots. On failure it falls back to the single
     * /loading.gif, and if that also fails the slot is left null.
     */
    private void loadLoadingAssets() {
        loadingFrames = new Image[12];
        for (int i = 0; i < 12; i++) {
            try {
                loadingFrames[i] = Image.createImage("/loading_" + i + ".png");
            } catch (Exception e) {
                try {
                    loadingFrames[i] = Image.createImage("/loading.gif");
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Creates a thread only when none is registered, so repeated calls such as from the refresh
     * command don't stack threads. It ticks every 100 ms, which is 1.2 s per 12-frame cycle. It
     * ends when polling stops or an image arrives.
     */
    public synchronized void startAnimation() {
        if (animThread == null) {
            animThread = new Thread(new Runnable() {
                public void run() {
                    while (isPolling && qrImage == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                        // Keeps the index in 0..11, so frame 11 wraps back to 0.
                        currentFrame = (currentFrame + 1) % 12;
                        repaint();
                    }
                    // Clearing the field is what lets startAnimation create a fresh thread. A
                    // thread that stopPolling already let go leaves the field to the one that
                    // replaced it.
                    synchronized (QRCodeScreen.this) {
                        if (animThread == Thread.currentThread()) animThread = null;
                    }
                }
            });
            animThread.start();
        }
    }

    /**
     * Does nothing while polling is already active. A call from reset during active polling
     * therefore only changes the image and status.
     */
    public synchronized void startPolling() {
        if (!isPolling) {
            isPolling = true;
            pollThread = new Thread(this);
            pollThread.start();
            startAnimation();
        }
    }

    /**
     * Called from the UI thread by commands and from the poll thread itself on connection.
     * Dropping both references lets a later startPolling create fresh threads.
     */
    public synchronized void stopPolling() {
        isPolling = false;
        if (pollThread != null) {
            // The interrupt wakes the poll thread from its 3 s sleep so it exits promptly. The
            // poll thread stopping itself is not interrupted, so its last wait still runs.
            if (pollThread != Thread.currentThread()) pollThread.interrupt();
            pollThread = null;
        }
        if (animThread != null) {
            // The interrupt ends the spinner's sleep through its break, so it exits without
            // waiting for another tick.
            animThread.interrupt();
            animThread = null;
        }
    }

    /**
     * Clearing qrImage makes the poll thread fetch a new image on its next pass. A null or empty
     * message falls back to the default text.
     */
    public synchronized void reset(String message) {
        this.qrImage = null;
        this.currentFrame = 0;
        if (message != null && message.length() > 0) {
            statusText = message;
        } else {
            statusText = "Gerando QR Code...";
        }
        startPolling();
        repaint();
    }

    /**
     * Draws the 34 px title bar, then picks a layout by width: instructions on the left with the
     * QR on the right, or the QR centred with the status underneath.
     */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // Fundo branco
        g.setColor(Theme.COLOR_WHITE);
        g.fillRect(0, 0, w, h);

        // 1. Barra de título (Teal Escuro)
        int headerH = 34;
        g.setColor(Theme.COLOR_PRIMARY_TEAL);
        g.fillRect(0, 0, w, headerH);

        g.setColor(Theme.COLOR_WHITE);
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(titleFont);
        g.drawString("WhatsApp Web", 10, (headerH - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Largura >= 360: layout em duas colunas
        // Caso contrário: layout vertical empilhado
        boolean isLandscapeLarge = (w >= 360);

        if (isLandscapeLarge) {
            // Layout horizontal: Instruções à esquerda, QR à direita
            int leftMargin = 12;
            int letterY = headerH + 12;

            g.setColor(Theme.COLOR_TEXT_MAIN);
            g.setFont(mainFont);
            g.drawString("Conectar aparelho:", leftMargin, letterY, Graphics.LEFT | Graphics.TOP);

            g.setFont(smallFont);
            g.setColor(Theme.COLOR_TEXT_MUTED);
            letterY += mainFont.getHeight() + 6;
            g.drawString("1. Abra o WhatsApp", leftMargin, letterY, Graphics.LEFT | Graphics.TOP);
            
            letterY += smallFont.getHeight() + 3;
            g.drawString("2. Aparelhos Conectados", leftMargin, letterY, Graphics.LEFT | Graphics.TOP);
            
            letterY += smallFont.getHeight() + 3;
            g.drawString("3. Aponte para esta tela", leftMargin, letterY, Graphics.LEFT | Graphics.TOP);

            int hintY = h - smallFont.getHeight() - 10;
            g.setFont(mainFont);
            if (statusText != null && statusText.startsWith("Erro")) {
                g.setColor(0xCC0000);
            } else {
                g.setColor(Theme.COLOR_PRIMARY_TEAL);
            }
            g.drawString(statusText, leftMargin, hintY, Graphics.LEFT | Graphics.TOP);

            // QR Code Frame lado direito (Painel lateral)
            int panelSize = 130;
            int panelX = w - panelSize - 15;
            // Centres the 130 px panel in the area below the header. With h = 320 that gives 34 +
            // (320 - 34 - 130) / 2 = 112.
            int panelY = headerH + (h - headerH - panelSize) / 2;

            if (qrImage != null) {
                int imgW = qrImage.getWidth();
                int imgH = qrImage.getHeight();
                // The received image is drawn at its own size, right-aligned with the same 15 px
                // margin, rather than filling the fixed panel.
                g.drawImage(qrImage, w - imgW - 15, headerH + (h - headerH - imgH) / 2, Graphics.LEFT | Graphics.TOP);
            } else {
                // Estado de carregamento: quadrado cinza claro
                g.setColor(0xEEEEEE);
                g.fillRect(panelX, panelY, panelSize, panelSize);
                g.setColor(Theme.COLOR_DIVIDER);
                g.drawRect(panelX, panelY, panelSize, panelSize);
                
                int centerX = panelX + panelSize / 2;
                int centerY = panelY + panelSize / 2;
                // currentFrame stays in 0..11, so the index is always inside the 12-slot array.
                if (loadingFrames != null && loadingFrames[currentFrame] != null) {
                    g.drawImage(loadingFrames[currentFrame], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(Theme.COLOR_TEXT_MUTED);
                    g.setFont(smallFont);
                    g.drawString("Carregando QR...", centerX, centerY - smallFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else {
            // Layout empilhado vertical
            int centerX = w / 2;
            // Centre point for the QR: the middle of the area under the header, raised by 20 px.
            // With h = 320 that gives 34 + (320 - 34 - 40) / 2 = 157.
            int startY = headerH + (h - headerH - 40) / 2;

            // QR Code centralizado
            int panelSize = 130;
            if (qrImage != null) {
                // Anchored at its centre, so an image of any size stays centred on startY.
                g.drawImage(qrImage, centerX, startY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                int qx = centerX - panelSize / 2;
                int qy = startY - panelSize / 2;
                g.setColor(0xEEEEEE);
                g.fillRect(qx, qy, panelSize, panelSize);
                g.setColor(Theme.COLOR_DIVIDER);
                g.drawRect(qx, qy, panelSize, panelSize);
                
                if (loadingFrames != null && loadingFrames[currentFrame] != null) {
                    g.drawImage(loadingFrames[currentFrame], centerX, startY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(Theme.COLOR_TEXT_MUTED);
                    g.setFont(smallFont);
                    g.drawString("Carregando QR...", centerX, startY - smallFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // Mensagem de status/erro
            g.setFont(smallFont);
            if (statusText != null && statusText.startsWith("Erro")) {
                g.setColor(0xCC0000);
            } else {
                g.setColor(Theme.COLOR_PRIMARY_TEAL);
            }
            g.drawString(statusText, w / 2, h - smallFont.getHeight() - 6, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Each pass fetches the QR image if none is held, asks the bridge for its status, then sleeps
     * 3 s. An interrupt during a sleep ends the loop. Any other failure waits 4 s and tries again.
     */
    public void run() {
        while (isPolling) {
            try {
                AccountStore store = AccountStore.getInstance();
                String deviceId = store.getDeviceId();

                // Busca o QR Code enquanto não houver imagem
                if (qrImage == null) {
                    // Rebuilt on every pass from the stored base URL and device id, so settings
                    // changes apply to the next fetch.
                    String qrUrl = store.getBaseUrl() + "/api/device/" + deviceId + "/qr.png";
                    System.out.println(">>> [QR POLL] Fetching: " + qrUrl);
                    
                    HttpConnection conn = null;
                    InputStream is = null;
                    try {
                        conn = NetworkUtil.openAndConnect(
                                qrUrl,
                                "GET",
                                BaileysBridgeClient.BROWSER_UA
                        );
                        
                        int code = conn.getResponseCode();
                        System.out.println(">>> [QR POLL] Response code: " + code);
                        // 200 stores the decoded image, which stops the spinner. 404 means the
                        // code isn't generated yet. Other codes are shown as a server status.
                        if (code == 200) {
                            is = conn.openInputStream();
                            
                            Image receivedImg = Image.createImage(is);
                            // Reduz imagens maiores que 150px para 146x146
                            if (receivedImg != null && receivedImg.getWidth() > 150) {
                                qrImage = scaleImage(receivedImg, 146, 146);
                            } else {
                                qrImage = receivedImg;
                            }
                            statusText = "Pronto para escanear!";
                            repaint();
                        } else if (code == 404) {
                            statusText = "Gerando QR Code...";
                            repaint();
                        } else {
                            statusText = "Servidor HTTP " + code;
                            repaint();
                        }
                    } catch (Exception e) {
                        System.out.println(">>> [QR POLL EXCEPTION]: " + e.getClass().getName() + ": " + e.getMessage());
                        e.printStackTrace();
                        String errMsg = e.getMessage() != null ? e.getMessage() : "";
                        // An exception whose message contains "404" is treated like a 404 response
                        // rather than shown as an error.
                        if (errMsg.indexOf("404") >= 0) {
                            statusText = "Gerando QR Code...";
                        } else {
                            statusText = "Erro: " + (errMsg.length() > 0 ? errMsg : e.getClass().getName());
                        }
                        repaint();
                    } finally {
                        // Runs on every branch, and each close swallows its own failure so the
                        // other close still happens.
                        if (is != null) {
                            try { is.close(); } catch (Exception ex) {}
                        }
                        if (conn != null) {
                            try { conn.close(); } catch (Exception ex) {}
                        }
                    }
                }

                // Verifica o status atual na ponte
                String bridgeStatus = BaileysBridgeClient.getInstance().checkStatus();
                // Either "connected" or "open" counts as paired.
                if ("connected".equals(bridgeStatus) || "open".equals(bridgeStatus)) {
                    statusText = "Conectado com sucesso!";
                    repaint();
                    // After stopping, it persists registration and starts background sync before
                    // switching screens. The break leaves the loop without rechecking the flag.
                    stopPolling();

                    store.setRegistered(true);
                    store.save();
                    BaileysBridgeClient.getInstance().startBackgroundSync();
                    
                    // Troca para Chat List
                    try { Thread.sleep(1000); } catch (Exception ex) {}
                    controller.showChatList();
                    break;
                }

                // An interrupt here from stopPolling lands in the InterruptedException branch and
                // exits the loop.
                Thread.sleep(3000); // Checar a cada 3 segundos
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // An interrupt during this wait is swallowed, but stopPolling has already cleared
                // isPolling, so the loop condition then exits.
                try { Thread.sleep(4000); } catch (Exception ex) {} // Espera antes de tentar de novo
            }
        }
    }

    /**
     * Runs on the UI thread while the poll and spinner threads may be reading the same fields.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == refreshCmd) {
            // Força nova busca da imagem do QR
            qrImage = null;
            currentFrame = 0;
            statusText = "Buscando novo QR...";
            // Needed because the spinner thread ends once an image arrives.
            startAnimation();
            repaint();
        } else if (c == skipCmd) {
            // Skipping pairing follows the same steps as a real connection, minus the 1 s pause.
            stopPolling();
            AccountStore.getInstance().setRegistered(true);
            AccountStore.getInstance().save();
            BaileysBridgeClient.getInstance().startBackgroundSync();
            controller.showChatList();
        } else if (c == smsCmd) {
            // Polling stops first, so a later pairing cannot pull the user off the form.
            stopPolling();
            controller.showRegistration();
        } else if (c == exitCmd) {
            stopPolling();
            controller.exitApp();
        }
    }

    /**
     * Nearest-neighbour scaling: each destination pixel copies the source pixel at (x*w/tw,
     * y*h/th). For a 300 px wide source scaled to 146, x = 73 maps to 73*300/146 = 150. Passing
     * false to createRGBImage drops transparency.
     */
    private Image scaleImage(Image img, int targetWidth, int targetHeight) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Holds all w*h source pixels in memory at once, for example 90,000 ints for a 300x300
        // image.
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);

        int[] scaled = new int[targetWidth * targetHeight];
        for (int y = 0; y < targetHeight; y++) {
            int srcY = (y * h) / targetHeight;
            int srcYW = srcY * w;
            int dstYW = y * targetWidth;
            for (int x = 0; x < targetWidth; x++) {
                int srcX = (x * w) / targetWidth;
                scaled[dstYW + x] = rgb[srcYW + srcX];
            }
        }

        return Image.createRGBImage(scaled, targetWidth, targetHeight, false);
    }
}
