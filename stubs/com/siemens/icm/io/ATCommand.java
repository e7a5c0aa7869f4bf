/*
 * Stand-in for the Cinterion module API's ATCommand: the modem itself. It answers AT commands
 * from a settings file (system property modem.settings, by default stubs/modem.properties) and
 * from the state it keeps (output pins set by AT^SSIO, the clock set by AT+CCLK=, the sleep state
 * set by AT+CFUN=), in the reply shapes of the module. It prints the commands that act on the
 * outside world (SMS text, pin outputs, CFUN, OTAP). Unsolicited result codes (URCs) are read
 * from standard input, one per line, with the two-character sequences \r and \n turned into
 * CR and LF, and passed to every registered listener.
 */
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ATCommand {
    private static final String OK = "\r\n\r\nOK\r\n";
    private static final Vector listeners = new Vector();
    private static final Hashtable pins = new Hashtable();
    private static final Properties settings = new Properties();
    private static Thread urcReader;
    private static long clockOffset;
    private static String functionality = "1";
    private static String operatorFormat = "2";
    private static String smsDestination;

    public ATCommand(boolean csdSupport) throws IOException {
        synchronized (ATCommand.class) {
            FileInputStream in = new FileInputStream(System.getProperty("modem.settings", "stubs/modem.properties"));
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            if (urcReader == null) {
                urcReader = new Thread("URC reader") {
                    public void run() {
                        readUrcs();
                    }
                };
                urcReader.setDaemon(true);
                urcReader.start();
            }
        }
    }

    public void addListener(ATCommandListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ATCommandListener listener) {
        listeners.removeElement(listener);
    }

    public synchronized String send(String command) {
        String cmd = command.trim();
        String upper = cmd.toUpperCase();
        synchronized (ATCommand.class) {
            if (smsDestination != null) {
                System.out.println("MODEM: SMS to " + smsDestination + ": " + cmd);
                smsDestination = null;
                return "\r\n+CMGS: 1" + OK;
            }
            if (upper.startsWith("AT+CMGS=")) {
                smsDestination = cmd.substring(8);
                return "\r\n> ";
            }
            if (upper.equals("AT+CCLK?")) {
                return "+CCLK: \"" + clock().format(new Date(System.currentTimeMillis() + clockOffset)) + "\"" + OK;
            }
            if (upper.startsWith("AT+CCLK=")) {
                try {
                    clockOffset = clock().parse(cmd.substring(8).replace('"', ' ').trim()).getTime() - System.currentTimeMillis();
                } catch (ParseException e) {
                    return "\r\nERROR\r\n";
                }
            } else if (upper.startsWith("AT^SIND=NITZ")) {
                return "^SIND: nitz,2,\"" + clock().format(new Date(System.currentTimeMillis() + clockOffset)) + "\",+00,0" + OK;
            } else if (upper.equals("AT+CSQ")) {
                return "+CSQ: " + setting("rssi") + ",99" + OK;
            } else if (upper.equals("AT+CREG?")) {
                return "+CREG: 2," + setting("registration") + OK;
            } else if (upper.startsWith("AT^SGIO=")) {
                return "^SGIO: " + pin(cmd.substring(8)) + OK;
            } else if (upper.startsWith("AT^SSIO=")) {
                String[] outputs = cmd.substring(3).split(";");
                for (int i = 0; i < outputs.length; i++) {
                    String[] pinLevel = outputs[i].substring(outputs[i].indexOf('=') + 1).split(",");
                    pins.put(pinLevel[0].trim(), pinLevel[1].trim());
                    System.out.println("MODEM: output pin " + pinLevel[0].trim() + " set to " + pinLevel[1].trim());
                }
            } else if (upper.equals("AT+CFUN?")) {
                return "+CFUN: " + functionality + OK;
            } else if (upper.startsWith("AT+CFUN=")) {
                System.out.println("MODEM: " + cmd + (cmd.endsWith(",1") ? " (module reboot)" : ""));
                functionality = cmd.substring(8, 9);
            } else if (upper.startsWith("AT^SCFG=\"MEOPMODE/REONE\"")) {
                if (cmd.indexOf(',') == -1) {
                    return "^SCFG: \"MEopMode/ReOnE\",\"" + setting("reone") + "\"" + OK;
                }
                settings.setProperty("reone", cmd.substring(cmd.lastIndexOf(',') + 1).replace('"', ' ').trim());
            } else if (upper.equals("AT^SCKS?")) {
                return "^SCKS: 0," + setting("sim") + OK;
            } else if (upper.equals("AT^SICI?")) {
                return "^SICI: 0,2,1,\"" + setting("local-ip") + "\"" + OK;
            } else if (upper.equals("AT+CGSN") || upper.equals("AT+GSN")) {
                return "\r\n" + setting("imei") + OK;
            } else if (upper.equals("AT+CIMI")) {
                return "\r\n" + setting("imsi") + OK;
            } else if (upper.equals("AT^SCID")) {
                return "\r\n" + setting("iccid") + OK;
            } else if (upper.equals("AT+CNUM")) {
                return "+CNUM: ,\"" + setting("phone-number") + "\",129" + OK;
            } else if (upper.startsWith("AT+COPS=3,")) {
                operatorFormat = cmd.substring(10);
            } else if (upper.equals("AT+COPS?")) {
                return "+COPS: 0," + operatorFormat + ",\"" + setting("0".equals(operatorFormat) ? "operator-name" : "operator") + "\"" + OK;
            } else if (upper.equals("AT^SLMS")) {
                return "^SLMS: \"SM\",20,0\r\n^SLMS: \"ME\",25,0\r\n^SLMS: \"MT\",45,0" + OK;
            } else if (upper.startsWith("AT^SJOTAP")) {
                System.out.println("MODEM: OTAP " + cmd);
            }
            return "\r\nOK\r\n";
        }
    }

    private static SimpleDateFormat clock() {
        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String setting(String name) {
        return settings.getProperty(name, "").trim();
    }

    private static String pin(String index) {
        String level = (String) pins.get(index.trim());
        return level != null ? level : settings.getProperty("input." + index.trim(), "0").trim();
    }

    private static void readUrcs() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String urc = line.replace("\\r", "\r").replace("\\n", "\n");
                Object[] current = listeners.toArray();
                for (int i = 0; i < current.length; i++) {
                    ((ATCommandListener) current[i]).ATEvent(urc);
                }
            }
        } catch (IOException e) {
            System.out.println("MODEM: no more URCs: " + e);
        }
    }
}
