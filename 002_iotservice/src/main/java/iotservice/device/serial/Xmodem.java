/*
 * Sends a byte array over the shared serial interface as XMODEM frames, each checked by a
 * table-driven 16-bit CRC. Before each frame, send calls readRpl, which waits for the receiver's
 * reply byte. readRpl sets the shared fields packetnum, pos and valid, and send then acts on them.
 * One instance serves every caller, and the stop flag marks whether a transfer is running and lets
 * another caller end one.
 */
package iotservice.device.serial;

import iotservice.itf.serial.SerialItf;

import java.nio.ByteBuffer;

import javax.swing.JProgressBar;

import util.EUtil;

public class Xmodem {

    /* Special Characters */
    private static final int XMODEM_SOH = 0x01;
    private static final int XMODEM_STX = 0x02;
    private static final int XMODEM_EOT = 0x04;
    private static final int XMODEM_ACK = 0x06;
    private static final int XMODEM_NAK = 0x15;
    private static final int XMODEM_CAN = 0x18;
    private static final int XMODEM_CRC = 0x43;
    private static Xmodem instance = new Xmodem();
    /**
     * True while idle. send starts only when this is true and sets it false while it runs.
     * setStop(true) ends the loops in send and readRpl; send then returns true.
     */
    private boolean stop = true;

    private Xmodem() {
    }

    public static Xmodem sharedInstance() {
        return instance;
    }
    /**
     * Lookup table indexed by one byte, used only by get_CRC16. Its entries must stay as they are
     * or the CRC sent will not match the receiver's.
     */
    private static final int CTC16TAB[] = new int[]{
        0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7,
        0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF,
        0x1231, 0x0210, 0x3273, 0x2252, 0x52B5, 0x4294, 0x72F7, 0x62D6,
        0x9339, 0x8318, 0xB37B, 0xA35A, 0xD3BD, 0xC39C, 0xF3FF, 0xE3DE,
        0x2462, 0x3443, 0x0420, 0x1401, 0x64E6, 0x74C7, 0x44A4, 0x5485,
        0xA56A, 0xB54B, 0x8528, 0x9509, 0xE5EE, 0xF5CF, 0xC5AC, 0xD58D,
        0x3653, 0x2672, 0x1611, 0x0630, 0x76D7, 0x66F6, 0x5695, 0x46B4,
        0xB75B, 0xA77A, 0x9719, 0x8738, 0xF7DF, 0xE7FE, 0xD79D, 0xC7BC,
        0x48C4, 0x58E5, 0x6886, 0x78A7, 0x0840, 0x1861, 0x2802, 0x3823,
        0xC9CC, 0xD9ED, 0xE98E, 0xF9AF, 0x8948, 0x9969, 0xA90A, 0xB92B,
        0x5AF5, 0x4AD4, 0x7AB7, 0x6A96, 0x1A71, 0x0A50, 0x3A33, 0x2A12,
        0xDBFD, 0xCBDC, 0xFBBF, 0xEB9E, 0x9B79, 0x8B58, 0xBB3B, 0xAB1A,
        0x6CA6, 0x7C87, 0x4CE4, 0x5CC5, 0x2C22, 0x3C03, 0x0C60, 0x1C41,
        0xEDAE, 0xFD8F, 0xCDEC, 0xDDCD, 0xAD2A, 0xBD0B, 0x8D68, 0x9D49,
        0x7E97, 0x6EB6, 0x5ED5, 0x4EF4, 0x3E13, 0x2E32, 0x1E51, 0x0E70,
        0xFF9F, 0xEFBE, 0xDFDD, 0xCFFC, 0xBF1B, 0xAF3A, 0x9F59, 0x8F78,
        0x9188, 0x81A9, 0xB1CA, 0xA1EB, 0xD10C, 0xC12D, 0xF14E, 0xE16F,
        0x1080, 0x00A1, 0x30C2, 0x20E3, 0x5004, 0x4025, 0x7046, 0x6067,
        0x83B9, 0x9398, 0xA3FB, 0xB3DA, 0xC33D, 0xD31C, 0xE37F, 0xF35E,
        0x02B1, 0x1290, 0x22F3, 0x32D2, 0x4235, 0x5214, 0x6277, 0x7256,
        0xB5EA, 0xA5CB, 0x95A8, 0x8589, 0xF56E, 0xE54F, 0xD52C, 0xC50D,
        0x34E2, 0x24C3, 0x14A0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
        0xA7DB, 0xB7FA, 0x8799, 0x97B8, 0xE75F, 0xF77E, 0xC71D, 0xD73C,
        0x26D3, 0x36F2, 0x0691, 0x16B0, 0x6657, 0x7676, 0x4615, 0x5634,
        0xD94C, 0xC96D, 0xF90E, 0xE92F, 0x99C8, 0x89E9, 0xB98A, 0xA9AB,
        0x5844, 0x4865, 0x7806, 0x6827, 0x18C0, 0x08E1, 0x3882, 0x28A3,
        0xCB7D, 0xDB5C, 0xEB3F, 0xFB1E, 0x8BF9, 0x9BD8, 0xABBB, 0xBB9A,
        0x4A75, 0x5A54, 0x6A37, 0x7A16, 0x0AF1, 0x1AD0, 0x2AB3, 0x3A92,
        0xFD2E, 0xED0F, 0xDD6C, 0xCD4D, 0xBDAA, 0xAD8B, 0x9DE8, 0x8DC9,
        0x7C26, 0x6C07, 0x5C64, 0x4C45, 0x3CA2, 0x2C83, 0x1CE0, 0x0CC1,
        0xEF1F, 0xFF3E, 0xCF5D, 0xDF7C, 0xAF9B, 0xBFBA, 0x8FD9, 0x9FF8,
        0x6E17, 0x7E36, 0x4E55, 0x5E74, 0x2E93, 0x3EB2, 0x0ED1, 0x1EF0 };

    // get the CRC16 code
    private int get_CRC16(byte[] xbuff, int len) {
        // Covers only the len data bytes from index 3, so the three header bytes are skipped. Each
        // step shifts the running value left one byte and XORs in the table entry picked by its
        // old high byte XOR the next data byte, which keeps the result within 16 bits.
        int CRC = 0, upByte, lowByte;

        for (int i = 3; i < len + 3; i++) {
            upByte = ((CRC >> 8) & 0x00ff);
            lowByte = ((CRC << 8) & 0xff00);
            CRC = lowByte ^ CTC16TAB[upByte ^ ((xbuff[i]) & 0xff)];
        }
        return CRC;
    }

    public void setStop(boolean toStop) {
        stop = toStop;
    }

    public boolean isStopped() {
        if(stop) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 1 after a usable reply, 0 when readRpl gave up, -1 after CAN. send stops and returns false
     * for any value that is not positive.
     */
    int valid = 1;
    
    /**
     * Block number of the next frame. The receiver's start request sets it to 1 and each ACK adds
     * one. Only the low byte is sent, so 256 goes out as 0x00 with complement 0xFF.
     */
    int packetnum = 0;
    /**
     * Index in data of the next byte to put into a frame.
     */
    int pos = 0;
    /** start of the block last sent, where a NAK resends from */
    int blockStart = 0;
    
    /**
     * Last percentage shown, so the bar is set only when the value changes.
     */
    int progress = 0;

    public boolean send(byte[] data, int len, JProgressBar progressBar,
            boolean is485) {
        // Another transfer is running.
        if (!stop) {
            System.out.println("xmodem send::ret false 1");
            return false;
        }
        stop = false;
        final SerialItf itf = SerialItf.sharedInstance();
        // Fixed at 1024, so each frame is 1029 bytes: three header bytes, the data, and a two-byte
        // CRC.
        int packLen = 1024;
        byte[] dataSend = new byte[packLen + 5];
        valid = 1;
        packetnum = 0;
        pos = 0;
        
        progress = 0;
        if(progressBar != null) {
            progressBar.setValue(progress);
        }
        
        while (true) {
            // check rpl
            readRpl(packLen);
            if(pos < 0) { pos = 0; }

            if(stop) {
                System.out.println("stoped");
                System.out.println("xmodem send::ret true");
                return true;
            }
            
            // calc progress data
            int newProg;
            if(pos >= len) {
                newProg = 100;
            } else {
                // Example: len 3000 and pos 1024 give 102400/3000 = 34.
                newProg = pos * 100 /len;
                if(newProg >= 100) {
                    newProg = 99;
                }
            }
            if(progress != newProg) {
                progress = newProg;
                if(progressBar != null) {
                    progressBar.setValue(progress);
                }
            }
            System.out.println("Set Progress " + progress);
            
            if(valid <= 0) {
                System.out.println("xmodem send::ret false 2");
                stop = true;
                return false;
            }
            
            // EOT is sent once, and the method returns without reading a reply to it.
            if (pos >= len) {
                // eot
                byte[] b = new byte[1];
                b[0] = XMODEM_EOT;
                itf.uartSendSlow(b, b.length, is485);
                System.out.println("xmodem send::eot");
                System.out.println("xmodem send::ret true 2");
                stop = true;
                return true;
            } else {
                // init
                if(packLen < 1024){
                    dataSend[0] = XMODEM_SOH;//SOH
                } else {
                    dataSend[0] = XMODEM_STX;//STX
                }
                dataSend[1] = (byte) (packetnum & 0xFF);
                dataSend[2] = (byte) ((~ packetnum) & 0xFF);
                blockStart = pos;
                // A short last block is padded with 0x00. Example: len 3000 gives a third block of
                // 952 data bytes and 72 zeros.
                for (int i = 3; i < packLen + 3; i++) {
                    if (pos < len) {
                        dataSend[i] = data[pos];
                        pos++;
                    } else {
                        dataSend[i] = 0x00;
                    }
                }
                // calc crc
                int CRC = get_CRC16(dataSend, packLen);
                // CRC high byte first.
                dataSend[packLen + 3] = (byte) (CRC >> 8);
                dataSend[packLen + 4] = (byte) (CRC & 0xFF);

                itf.uartSendSlow(dataSend, packLen + 5, is485);
                System.out.println("send packet " + packetnum + ",pos=" + pos);
            }
        }
    }

    private boolean readRpl(int packLen) {
        final SerialItf itf = SerialItf.sharedInstance();

        // Starts at 0 so the loop runs. Each pass sets it to 1, and any failure sets it back to 0.
        valid = 0;                
        int failTimes = 0;
        while (valid == 0 && stop == false) {
            valid = 1;
            System.out.println("uartRead...");
            // A null or empty result counts as one failure.
            ByteBuffer rpl = itf.uartReadFast(2000);
            if (rpl != null && rpl.remaining() > 0) {
                System.out.println("1-Time::" + EUtil.getTimeMsString());
                int len = rpl.remaining();
                byte[] b = new byte[len];
                rpl.get(b);
                System.out.println("len=" + len);
                for(int i=0;i<len;i++) {
                    System.out.print(String.format("0x%02X ", b[i]));
                }
                System.out.println();
                
                // Only the last byte of a read decides the reply; earlier bytes in it are ignored.
                switch (b[len-1]) {
                case XMODEM_ACK:
                    System.out.println("XMODEM_ACK");
                    // pos already points past the acknowledged block, so send moves on to the next
                    // one.
                    packetnum += 1;
                    failTimes = 0;
                    break;
                case XMODEM_NAK:
                    System.out.println("XMODEM_NAK");
                    // Rewinding makes send rebuild and resend the same block with its block number
                    // unchanged; a short last block consumed fewer than packLen bytes.
                    pos = blockStart;
                    failTimes = 0;
                    break;
                case XMODEM_CAN:
                    System.out.println("XMODEM_CAN");
                    failTimes = 0;
                    // send sees -1 and returns false.
                    valid = -1;//fail
                    System.out.println("XMODEM_CRC");
                    packetnum = 0x01;
                    failTimes = 0;
                    break;
                // Receiver's start request: numbering starts at 1 and pos is left as it is.
                case XMODEM_CRC:
                    System.out.println("XMODEM_CRC");
                    packetnum = 0x01;
                    failTimes = 0;
                    break;
                default:
                    // unknown reply: read again without counting a failure
                    System.out.println("valid= 0");
                    valid = 0;
                    continue;
                }
            } else {
                valid = 0;
            }
            
            if (valid == 0) {
                failTimes++;
                System.out.println("FailTimes:"+failTimes);
                // The 11th failure in a row gives up with valid still 0, so send returns false. A
                // reply of ACK, NAK or the start request resets the count.
                if(failTimes > 10) {
                    return false;
                }
            }
        }

        return true;
    }
}
