/*
 * Runs a VPN whose traffic travels encrypted over UDP to a weighted set of servers. onStartCommand
 * copies the tunnel config, key, IV, server addresses, ports and weights from the intent into
 * fields, interrupts any earlier worker and starts a thread on run. run builds the socket
 * addresses and the cipher, then keeps calling tunnel. tunnel opens one protected channel per
 * server, establishes the TUN interface and pumps packets: TUN reads are encrypted and sent to a
 * channel from pickChannel, and datagrams read back are decrypted and written to TUN. Status 2
 * (connected) and 3 (worker exiting) go out as broadcasts.
 */
package com.jalleto.freevpn.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.jalleto.freevpn.vpn.crypto.AesPacketCipher;
import com.jalleto.freevpn.vpn.crypto.PacketCipher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class FreeVPNService extends VpnService implements Handler.Callback, Runnable {
    /**
     * Holds one channel per server, indexed like addresses, ports and probabilities. tunnel
     * allocates a fresh array on each call.
     */
    private DatagramChannel channels[] = null;
    private Intent broadcastIntent = new Intent("com.jalleto.freevpn.vpn.BroadcastIntent");
    private String[] addresses;
    private int[] ports;
    /**
     * Relative server weights. totalProbability holds the sum of the first addressCount of them
     * and is recomputed on each start command.
     */
    private int[] probabilities;
    private int addressCount;
    private int totalProbability;
    private XorShiftRandom random = new XorShiftRandom(System.currentTimeMillis());
    private String cryptoKey;
    private String cryptoIv;
    private PacketCipher cipher;

    private Thread workerThread;
    private PendingIntent configIntent;

    /**
     * Thrown when a disallowed app is found running. tunnel rethrows it past its generic catch,
     * and run's catch then ends the retry loop and stops the service.
     */
    private class DisallowedAppException extends Exception {
        public DisallowedAppException(String msg) { super(msg); }
    }

    // Picks a server channel, weighted by its probability
    private DatagramChannel pickChannel() {
        // next(24) is never negative, so the draw lies in [0, totalProbability); a total of zero
        // makes the modulo throw. Example: weights {3,5}, total 8, draw 4: not < 3, leaves 1,
        // picks channels[1]; draws 0 to 2 pick channels[0], and a weight of 0 is never picked.
        int temp = random.next(24) % totalProbability;
        int random = temp;
        for (int i = 0; i < addressCount; i++) {
            if (random < probabilities[i]) {
                return channels[i];
            }
            random -= probabilities[i];
        }
        Log.e("FreeVPNService", "random = " + random + "temp = " + temp + "mMaxProb = " + totalProbability);
        return null;
    }
    private ParcelFileDescriptor tunInterface = null;

    private String lastConfig;
    private String tunConfig;

    /**
     * The same intent is reused, so each call overwrites its BROADCAST_TAG extra before sending.
     */
    private void broadcastStatus(int status) {
        broadcastIntent.putExtra("BROADCAST_TAG", status);
        this.sendBroadcast(broadcastIntent);
    }

    private void establishInterface(String tunConfig)
    {
        if (tunInterface == null || !tunConfig.equals(lastConfig)) {
            Builder builder = new Builder();
            for (String argument : tunConfig.split(" ")) {
                String[] splitedArg = argument.split(",");
                try {
                    switch (splitedArg[0].charAt(0)) {
                        case 'a': builder.addAddress(splitedArg[1], Integer.parseInt(splitedArg[2]));
                        break;
                        case 'r': builder.addRoute(splitedArg[1], Integer.parseInt(splitedArg[2]));
                                break;
                        case 'd': builder.addDnsServer(splitedArg[1]);
                                break;
                        case 's': builder.addSearchDomain(splitedArg[1]);
                                break;
                        case 'm': builder.setMtu(Short.parseShort(splitedArg[1]));
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad parameter: " + argument);
                }
            }
            // The old interface is closed before the new one is established. On the first call
            // tunInterface is null, and the resulting NullPointerException is swallowed.
            try {
                tunInterface.close();
            } catch (Exception e) {
            }
            // Per-app exclusion exists from Lollipop on. A package name that fails, such as one
            // not installed, is skipped so the remaining names are still excluded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (int i = 0; i < FreeVPN.disallowedApps.length; i++) {
                    try {
                        builder.addDisallowedApplication(FreeVPN.disallowedApps[i]);
                    } catch (Exception e) {
                    }
                }
            }
            tunInterface = builder.setSession(getResources().getString(R.string.app_name))
                    .setConfigureIntent(configIntent)
                    .establish();
            this.lastConfig = tunConfig;
            Log.i("FreeVPNService", "New interface: " + tunConfig);
        } else {
            Log.i("FreeVPNService", "Using the previous interface");
        }
    }

    /**
     * Returns whether the interface got established, which lets run reset its attempt count.
     * Interruption and DisallowedAppException propagate. Any other exception, including the
     * timeout, is logged and ends the call with that result, and the channels are closed either
     * way.
     */
    private boolean tunnel(InetSocketAddress[] serverList)
            throws InterruptedException, DisallowedAppException {
        boolean connected = false;
        channels = new DatagramChannel[addressCount];
        try {
            for (int i = 0; i < serverList.length; i++) {
                channels[i] = DatagramChannel.open();
                // Protecting the socket keeps its own datagrams out of the tunnel; otherwise the
                // encrypted traffic would be routed back into the VPN.
                if (!protect(channels[i].socket())) {
                    throw new IllegalStateException("Cannot protect the tunnel");
                }
                channels[i].connect(serverList[i]);
                // Non-blocking, so a read with nothing queued returns 0 and the loop can poll both
                // directions.
                channels[i].configureBlocking(false);
            }
            establishInterface(tunConfig);
            broadcastStatus(2);
            connected = true;
            FileInputStream in = new FileInputStream(tunInterface.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(tunInterface.getFileDescriptor());
            DatagramChannel channel;
            // One buffer serves both directions. Each use sets its limit, and clear() resets it
            // afterwards.
            ByteBuffer packet = ByteBuffer.allocate(32767);
            // Above 0, timer counts sleep time since the first packet sent after the last reply.
            // At 0 or below it counts sleep time since that reply, going negative. idle adds up
            // sleep time toward the disallowed-app check.
            int timer = 0;
            int idle = 0;
            int interval = 2;
            int bytesIn;
            while (true) {
                boolean task = true;
                // A new channel is drawn on every pass, so the read that follows only polls the
                // server just picked.
                channel = pickChannel();
                bytesIn = in.read(packet.array());
                if (bytesIn > 0) {
                    packet.limit(bytesIn);
                    channel.write(cipher.encrypt(packet, bytesIn));
                    packet.clear();
                    task = false;
                    if (timer < 1) {
                        timer = 1;
                    }
                }
                bytesIn = channel.read(packet);
                if (bytesIn > 0) {
                    packet.position(0);
                    packet.limit(bytesIn);
                    ByteBuffer out_packet = cipher.decrypt(packet, bytesIn);
                    // A first decrypted byte of 0 marks a control packet, such as a keep-alive,
                    // which is not passed to the interface.
                    byte cmd = out_packet.get(0);
                    if (cmd != 0) {
                        out.write(out_packet.array());
                    } else {
                        Log.e("FreeVPNService", "control packet");
                    }
                    packet.clear();
                    task = false;
                    if (timer > 0) {
                        timer = 0;
                        task = false;
                    }
                }
                if (task) {
                    Thread.sleep(interval);
                    idle += interval;
                    timer += timer > 0 ? interval : -interval;
                    // Nothing received for a while: send keep-alive control packets
                    if (timer < -15000) {
                        // The keep-alive is a single zero byte written five times. Setting timer
                        // to 1 then starts the 20-second wait for an answer.
                        packet.put((byte) 0).limit(1);
                        for (int i = 0; i < 5; i += 1) {
                            packet.position(0);
                            channel.write(cipher.encrypt(packet, 1));
                        }
                        packet.clear();
                        timer = 1;
                    }
                    // The compound assignment truncates to int, so the sleep grows 2, 3, 4, 6, 9,
                    // 14, 22, 35, 56, 90, 145 ms and stays at 145 until traffic resets it to 2.
                    if (interval < 100) {
                        interval *= 1.618;
                    }
                    // More than 20 seconds of sleep since an unanswered packet ends this session.
                    // run then pauses and calls tunnel again.
                    if (timer > 20000) {
                        throw new IllegalStateException("Timed out");
                    }

                    // idle only counts sleep time, so the disallowed-app check runs after about a
                    // minute of accumulated quiet, not of wall time.
                    if (idle > 60000) {
                        if (FreeVPN.isDisallowedAppRunning()) {
                            throw new DisallowedAppException("disallow_app_run");
                        }
                        idle = 0;
                    }
                } else {
                    interval = 2;
                }
            }
        } catch (InterruptedException ite) {
            throw ite;
        } catch (DisallowedAppException dae) {
            throw dae;
        } catch (Exception e) {
            Log.e("FreeVPNService", "Got " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                for (int i = 0; i < channels.length; i += 1) {
                    channels[i].close();

                }
            } catch (Exception e) {

            }
        }
        return connected;
    }

    @Override
    public boolean handleMessage(Message message) {
        // message.what is shown as a string resource id.
        if (message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The worker's finally block then closes the interface and broadcasts status 3.
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler == null) {
            handler = new Handler(this);
        }
        if (workerThread != null) {
            workerThread.interrupt();
        }
        configIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);

        String pkg = this.getPackageName();
        tunConfig = intent.getStringExtra(pkg + ".TUN_CONFIG");
        this.cryptoKey = intent.getStringExtra(pkg + ".AES_CRYPTO_KEY");
        this.cryptoIv = intent.getStringExtra(pkg + ".AES_CRYPTO_IV");

        // addressCount bounds every loop over the server arrays, so each array needs at least that
        // many entries. With 0 the total weight stays 0.
        addressCount = intent.getIntExtra(pkg + ".ADDRESS_LEN", 0);
        addresses = intent.getStringArrayExtra(pkg + ".ADDRESS_LIST");
        ports = intent.getIntArrayExtra(pkg + ".PORT_LIST");
        probabilities = intent.getIntArrayExtra(pkg + ".PROB_LIST");
        totalProbability = 0;
        for (int i = 0; i < addressCount; i++) {
            totalProbability += probabilities[i];
        }

        workerThread = new Thread(this, "com.jalleto.freevpn.vpn.FreeVPNThread");
        workerThread.start();
        // START_NOT_STICKY is 2 and START_REDELIVER_INTENT is 3, so the OR equals
        // START_REDELIVER_INTENT and a killed service is restarted with its last intent.
        return START_NOT_STICKY | START_REDELIVER_INTENT;
    }


    private Handler handler;

    @Override
    public synchronized void run() {
        boolean interrupted = false;
        try {
            Log.i("FreeVPNService", "Starting");
            int attempts = 0;
            InetSocketAddress[] server_list = new InetSocketAddress[addressCount];
            Log.e("FreeVPNService", "server_list len = " + server_list.length);
            for (int i = 0; i < addressCount; i++) {
                server_list[i] = new InetSocketAddress(addresses[i], ports[i]);
            }
            this.cipher = new AesPacketCipher(this.cryptoKey, this.cryptoIv);
            // Gives up after ten tunnel calls in a row fail to connect, with 3-second pauses
            // between them. A call that connects resets the count, which the increment then makes
            // 1.
            while (attempts < 10) {
                if (tunnel(server_list)) {
                    attempts = 0;
                }
                Thread.sleep(3000);
                attempts++;
            }
            Log.i("FreeVPNService", "Giving up");
        } catch (Exception exc) {
            interrupted = exc instanceof InterruptedException;
            Log.e("FreeVPNService", "Got " + exc.toString());
            exc.printStackTrace();
        } finally {
            // Teardown always runs. Clearing tunInterface and lastConfig forces the next start to
            // build a fresh interface. An interrupted worker was ended by onDestroy or replaced by
            // a newer start command, so it does not stop the service that the newer worker runs in.
            try {
                tunInterface.close();
            } catch (Exception e) {
            }
            tunInterface = null;
            lastConfig = null;
            if (!interrupted) {
                stopSelf();
            }
            broadcastStatus(3);
            Log.i("FreeVPNService", "Exiting");
        }
    }
}
