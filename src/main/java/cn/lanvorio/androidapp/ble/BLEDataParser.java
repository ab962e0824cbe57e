package cn.lanvorio.androidapp.ble;

import cn.lanvorio.androidapp.helper.TextHelper;

public class BLEDataParser {

    /**
     * Joins the binary text of every byte, 8 bits each, then reads fields by bit offset within that
     * string.
     */
    public BLEDataModel parse(byte[] value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            String bit = Integer.toBinaryString(value[i] & 0xFF);
            sb.append(TextHelper.preConcat(bit, "0", 8 - bit.length()));
        }
        String buf = sb.toString();
        BLEDataModel model = new BLEDataModel();
        // The first 8 characters are skipped, and the next five are read as the command, a signed
        // number (10101 is -11).
        int command = Integer.parseInt(buf.substring(8, 13), 2) << 27 >> 27;
        model.setCommand(command);
        switch (command) {
            case -11:
                int version = Integer.parseInt(buf.substring(13, 23), 2);
                model.setVersion(version);
                break;
            case -12:
                int controlStatus = Integer.parseInt(buf.substring(13, 16), 2);
                model.setControl_status(controlStatus);
                int time = Integer.parseInt(buf.substring(16, 21), 2) * 60
                        + Integer.parseInt(buf.substring(21, 26), 2);
                model.setTime(time);
                break;
        }
        return model;
    }
}
