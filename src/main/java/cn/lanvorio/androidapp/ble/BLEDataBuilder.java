/*
 * Packs a command into 5 bit characters and a version into 10, joins them, then cuts the result
 * into 8-bit chunks that become bytes. The setters return the builder for chaining.
 */
package cn.lanvorio.androidapp.ble;

import cn.lanvorio.androidapp.helper.TextHelper;

public class BLEDataBuilder {

    private int mCommand;
    private int mVersion;

    public BLEDataBuilder setCommand(int command) {
        mCommand = command;
        return this;
    }

    public BLEDataBuilder setVersion(int version) {
        mVersion = version;
        return this;
    }

    public byte[] buildAuthSendData(int mobileVersion) {
        // command
        String cmdBinary = Integer.toBinaryString(mCommand);
        cmdBinary = TextHelper.preConcat(cmdBinary, "0", 5 - cmdBinary.length());
        //version
        String vsBinary = Integer.toBinaryString(mVersion);
        vsBinary = TextHelper.preConcat(vsBinary, "0", 10 - vsBinary.length());
        String buf = cmdBinary + vsBinary;
        // With a 15-character buf, len is 1 and data holds two bytes: the first 8 bits, then the
        // last 7 read as a plain number.
        int len = buf.length() / 8;
        byte[] data = new byte[len + 1];
        for (int i = 0, j = 0; i <= len; i++) {
            String bit;
            // The last chunk may be shorter than 8 bits. Integer.parseInt reads it as a plain
            // number.
            if ((i + 1) * 8 < buf.length()) {
                bit = buf.substring(i * 8, (i + 1) * 8);
            } else {
                bit = buf.substring(i * 8);
            }
            // The byte cast keeps the low 8 bits, so an 8-bit chunk starting with 1 becomes
            // negative.
            data[j++] = (byte) Integer.parseInt(bit, 2);
        }
        return data;
    }

    public void buildControlSendData() {

    }

}
