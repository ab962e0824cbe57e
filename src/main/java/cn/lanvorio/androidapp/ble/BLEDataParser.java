package cn.lanvorio.androidapp.ble;

public class BLEDataParser {

    /**
     * Joins the binary text of every byte, then reads fields by bit offset within that string.
     */
    public BLEDataModel parse(byte[] value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            sb.append(Integer.toBinaryString(value[i]));
        }
        String buf = sb.toString();
        BLEDataModel model = new BLEDataModel();
        // The first 8 characters are skipped, and the next five are read as the command.
        int comBinary = Integer.parseInt(buf.substring(8, 13), 2);
        model.setCommand(comBinary);
        switch (comBinary) {
            case -11:
                int vsBinary = Integer.parseInt(buf.substring(13, 23), 2);
                model.setVersion(vsBinary);
                break;
            case -12:
                int seBinary = Integer.parseInt(buf.substring(13, 16), 2);
                model.setControl_status(seBinary);
                int tiBinary = Integer.parseInt(buf.substring(16, 21), 2) * 60
                        + Integer.parseInt(buf.substring(21, 26), 2);
                break;
        }
        return model;
    }
}
