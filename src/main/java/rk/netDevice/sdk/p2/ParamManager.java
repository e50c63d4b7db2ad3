/*
 * Holds one cache of parameter definitions keyed by id and uses it to turn parameter entries into
 * and out of the byte form exchanged with devices. The cache comes either from deserializing
 * param.dat beside the code location or from parsing a definition file that ends with its own
 * SHA-256 digest. The first getInstance call decides which loader runs, and later calls return
 * that same instance. GetParameters decodes a frame's entries, stores each value as text in the
 * matching cached ParamItem and returns those items, while GetBytes encodes one item's value.
 * Entry bytes and the definition file's text bytes carry 51 added, so reading subtracts 51 and
 * writing adds it.
 */
package rk.netDevice.sdk.p2;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ParamManager {
    /**
     * Created by the first getInstance call and never reassigned afterwards.
     */
    private static ParamManager instance;

    /**
     * Maps parameter id to its definition; the default constructor replaces this map with the
     * deserialized one, while the path constructor fills this initial empty map.
     */
    private Map<Integer, ParamItem> paramCache = new HashMap<>();

    private ParamManager() {
        // Locates the jar file or classes directory this class was loaded from, so param.dat is
        // looked up next to it rather than in the working directory.
        URL url = ParamManager.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "utf-8");// 转化为utf-8编码，支持中文
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filePath.endsWith(".jar")) { // 可执行jar包运行的结果里包含".jar"
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);// 截取路径中的jar包名
        }
        File file = new File(filePath);
        filePath = file.getAbsolutePath();// 得到windows下的正确路径
        String path = filePath + "/param.dat";
        // Whatever the deserializer returns becomes the cache, so lookups by int id depend on it
        // holding Integer keys.
        paramCache = new BinarySerializeOpt<Map<Integer,ParamItem>>().deserialize(path);
    }

    /**
     * Any read or parse failure is swallowed and leaves the cache empty; a repeated id keeps the
     * definition that comes last in the file.
     */
    private ParamManager(String filePath) {
        try {
            List<ParamItem> itemList = loadParamFile(filePath);
            for (ParamItem item : itemList) {
                paramCache.put(item.getParamId(),item);
            }
        } catch (Exception ignored) {

        }

    }


    /**
     * Parses a 4-byte record count, then records of 30 fixed bytes followed by name and
     * value-description bytes, with a 32-byte digest at the end; a digest mismatch returns an
     * empty list rather than an error.
     */
    private List<ParamItem> loadParamFile(String fileName) throws IOException {
        List<ParamItem> dictItems = new ArrayList<>();
        FileInputStream input = new FileInputStream(fileName);
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();
        // the last 32 bytes hold the SHA-256 of the preceding content
        byte[] fileHashCode = new byte[32];
        System.arraycopy(buffer, buffer.length - 32, fileHashCode, 0, fileHashCode.length);
        // The digest covers the count and all records, so the stored digest must be computed over
        // every byte except itself.
        byte[] hashCode = sha256(buffer, 0, buffer.length - 32);
        for (int i = 0; i < hashCode.length; i++) {
            if (hashCode[i] != fileHashCode[i]) {
                return dictItems;
            }
        }
        // Count read from offset 0; records start right after it at offset 4.
        int dictCount = Command.DataUtils.getIntLittle(buffer, 0);
        int idx = 4;
        for (int i = 0; i < dictCount; i++) {
            // A 4-byte field read and discarded; it still has to be skipped to reach the id.
            Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            short dictId = Command.DataUtils.getShortLittle(buffer, idx);
            idx += 2;
            int dictType = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            int minValue = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            int maxValue = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            int maxStrLen = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            int dictNameLen = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            int vdLen = Command.DataUtils.getIntLittle(buffer, idx);
            idx += 4;
            // Variable parts follow the fixed fields: with name length 5 and description length 0
            // a record spans 30 + 5 = 35 bytes, and the next record starts there.
            byte[] dictName = new byte[dictNameLen];
            System.arraycopy(buffer, idx, dictName, 0, dictName.length);
            idx += dictNameLen;
            byte[] vd = new byte[vdLen];
            System.arraycopy(buffer, idx, vd, 0, vd.length);
            idx += vdLen;
            // Subtracting 51 restores the UTF-8 bytes, wrapping within the byte range.
            for (int j = 0; j < dictName.length; j++) {
                dictName[j] = (byte) (dictName[j]-51);
            }
            String dictNameStr = new String(dictName, "utf8");
            for (int j = 0; j < vd.length; j++) {
                vd[j] = (byte) (vd[j]-51);
            }
            String vdStr = new String(vd, "utf8");
            Map<String, String> vdMap = getValueDescription(vdStr);
            // The type code becomes a name that the switches in GetParameters and GetBytes match
            // on; an unknown code yields the text "null" and matches no case.
            dictItems.add(new ParamItem(dictId, ParamValueTypes.getParamStr(dictType), dictNameStr, maxStrLen, minValue, maxValue, vdMap));
        }
        return dictItems;
    }

    /**
     * Turns {"0":"off","1":"on"} into 0→off and 1→on by splitting on commas, stripping quotes and
     * braces, then splitting on colons. Null or empty input gives null, a piece without a colon is
     * skipped, and a value holding a colon keeps only the text before it.
     */
    private Map<String, String> getValueDescription(String valueDesc) {
        if (StringUtil.isNullOrEmpty(valueDesc)) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        String[] itemList = valueDesc.split(",");
        for (String item : itemList) {
            try {
                String s = item.replace("\"", "").replace("{", "").replace("}", "");
                String[] kv = s.split(":");
                res.put(kv[0], kv[1]);
            } catch (Exception ignored) {
            }
        }
        return res;
    }

    /**
     * Returns a 32-byte array in every case, a zero array on failure, so the 32-byte comparison in
     * loadParamFile stays in bounds.
     */
    private byte[] sha256(byte[] data, int offset, int len) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data, offset, len);
            return messageDigest.digest();
        } catch (Exception e) {
            return new byte[32];
        }

    }

    /**
     * Both overloads share the instance field, so whichever runs first decides the loader;
     * afterwards the path argument is not used.
     */
    public static ParamManager getInstance() {
        if (instance == null) {
            instance = new ParamManager();
        }
        return instance;
    }

    public static ParamManager getInstance(String filePath) {
        if (instance == null) {
            instance = new ParamManager(filePath);
        }
        return instance;
    }

    /**
     * Returns null for ids not in the cache.
     */
    public ParamItem getPararmItem(int dictId) {
        return paramCache.containsKey(dictId) ? paramCache.get(dictId) : null;
    }


    /**
     * Byte 12 holds the entry count plus 51 and entries start at index 13, each being 2 id bytes,
     * 1 length byte and that many value bytes, all with 51 added; data[12] = 54 means 3 entries.
     */
    public List<ParamItem> GetParameters(byte[] data) {
        List<ParamItem> resList = new ArrayList<>();
        // With fewer than 13 bytes there is no count byte at index 12.
        if (data == null || data.length < 13) {
            return resList;
        }
        int dicIdx = 13;
        int dictCount = (data[12] & 0xFF) - 51;
        for (int i = 0; i < dictCount; i++) {
            // Stops when the 3-byte id and length header would run past the end.
            if (dicIdx + 3 > data.length) {
                break;
            }
            byte[] dictIdBuff = new byte[2];
            dictIdBuff[0] = (byte) (data[dicIdx] - 51);
            dictIdBuff[1] = (byte) (data[dicIdx + 1] - 51);
            short dictId = Utils.getShort(dictIdBuff, 0);
            // Read unsigned, so lengths up to 204 are kept.
            short dictLen = (short) (data[dicIdx + 2] - 51 & 0xFF);
            // A length reaching past the array ends decoding, but entries already read are still
            // returned.
            if (dictLen < 0 || dictLen > data.length - dicIdx - 3) {
                break;
            }
            byte[] value = new byte[dictLen];
            System.arraycopy(data, dicIdx + 3, value, 0, value.length);
            for (int vIdx = 0; vIdx < value.length; vIdx++) {
                value[vIdx] = (byte) (value[vIdx] - 51);
            }
            // The offset moves before the id lookup, so entries with unknown ids are skipped
            // without losing position.
            dicIdx += 3 + dictLen;

            int id = dictId;
            // Items come from the cache itself, so later calls overwrite values seen by earlier
            // callers, and an id listed twice in one frame appears twice holding the last value.
            if (paramCache.containsKey(id)) {
                try {
                    ParamItem dp = paramCache.get(id);
                    // INT8U, INT16U and INT32U are read back unsigned.
                    boolean unsigned = dp.getParamType().toUpperCase().trim().endsWith("U");
                switch (dp.getParamType().toUpperCase().trim()) {
                    case "INT8U":
                    case "INT8S":
                        // A zero-length value throws here and is swallowed, leaving the item's
                        // previous value.
                        try {
                            // Value byte 0xFF gives 255 for INT8U and -1 for INT8S.
                            dp.setValue((unsigned ? value[0] & 0xFF : value[0]) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "INT16U":
                    case "INT16S":
                        try {
                            // Masking with 0xFFFF maps negative shorts into 0 to 65535.
                            dp.setValue((unsigned ? Utils.getShort(value, 0) & 0xFFFF : Utils.getShort(value, 0)) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "INT32U":
                    case "INT32S":
                        try {
                            // Masking with a long constant widens the result, so bytes read as -1
                            // give 4294967295 for INT32U.
                            dp.setValue((unsigned ? Utils.getInt(value) & 0xFFFFFFFFL : Utils.getInt(value)) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "FLOAT":
                        try {
                            dp.setValue(Utils.getFloat(value, 0) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "DOUBLE":
                        try {
                            dp.setValue(Utils.getDouble(value, 0) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "BCD":
                        try {
                            dp.setValue(Utils.getHexString(value));
                        } catch (Exception ignored) {

                        }
                        break;
                    case "CHAR":
                        try {
                            dp.setValue((char) Utils.getShort(value, 0) + "");
                        } catch (Exception ignored) {

                        }
                        break;
                    case "STRING":
                        try {
                            dp.setValue(new String(value, "GB2312"));
                        } catch (Exception e) {
                            // An unsupported charset or other failure leaves an empty string
                            // rather than the old value.
                            dp.setValue("");
                        }

                        break;
                    case "IP":
                        try {
                            // Each byte is printed as 0 to 255 and joined with dots; an empty
                            // value gives an empty string.
                            String ip = "";
                            for (int j = 0; j < value.length; j++) {
                                ip += (value[j] & 0xFF) + ".";
                            }
                            if (ip.endsWith(".")) {
                                ip = ip.substring(0, ip.length() - 1);
                            }
                            dp.setValue(ip);
                        } catch (Exception ignored) {

                        }
                        break;
                    // Types without a case keep their previous value but are still added to the
                    // result.
                    default:
                        break;
                }
                resList.add(dp);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return  resList;
    }

    /**
     * Emits one entry (2 id bytes, length byte, value bytes, each plus 51) with no count or
     * header. Unknown ids, unknown types and BCD or STRING values that fail to convert return
     * null. The type comes from the cached item; the value comes from the argument.
     */
    public byte[] GetBytes(ParamItem param) {
        ParamItem dp = paramCache.get(param.getParamId());
        if (dp != null) {
            List<Byte> byteList = new ArrayList<>();
            // The id must fit in a short, otherwise Short.parseShort throws.
            byte[] id = Utils.getBytes(Short.parseShort(dp.getParamId() + ""));
            byteList.add((byte) (id[0] + 51));
            byteList.add((byte) (id[1] + 51));
            // Unsigned types take values up to their unsigned limit.
            boolean unsigned = dp.getParamType().toUpperCase().endsWith("U");
            switch (dp.getParamType().toUpperCase()) {
                case "INT8U":
                case "INT8S":
                case "INT16U":
                case "INT16S":
                    // INT8 types are written as a short too. For INT16U, "65535" parses as an int
                    // and narrows to the short -1 with the same bits; non-numeric or out-of-range
                    // text throws NumberFormatException to the caller, as in the other numeric
                    // cases.
                    short val = unsigned ? (short) Integer.parseInt(param.getValue()) : Short.parseShort(param.getValue());
                    byte[] data = Utils.getBytes(val);
                    byteList.add((byte) (data.length + 51));
                    for (byte bt : data) {
                        byteList.add((byte) (bt + 51));
                    }
                    break;
                case "INT32U":
                case "INT32S":
                    // Likewise "4294967295" parses as a long and narrows to the int -1.
                    int val1 = unsigned ? (int) Long.parseLong(param.getValue()) : Integer.parseInt(param.getValue());
                    data = Utils.getBytes(val1);
                    byteList.add((byte) (data.length + 51));
                    for (byte bt : data) {
                        byteList.add((byte) (bt + 51));
                    }
                    break;
                case "FLOAT":
                    float val2 = Float.parseFloat(param.getValue());
                    data = Utils.getBytes(val2);
                    byteList.add((byte) (data.length + 51));
                    for (byte bt : data) {
                        byteList.add((byte) (bt + 51));
                    }
                    break;
                case "DOUBLE":
                    double val3 = Double.parseDouble(param.getValue());
                    data = Utils.getBytes(val3);
                    byteList.add((byte) (data.length + 51));
                    for (byte bt : data) {
                        byteList.add((byte) (bt + 51));
                    }
                    break;
                case "BCD":
                    try {
                        data = Utils.getBytes(param.getValue());
                        byteList.add((byte) (data.length + 51));
                        for (byte bt : data) {
                            byteList.add((byte) (bt + 51));
                        }
                    } catch (Exception ignored) {
                        return null;
                    }
                    break;
                case "CHAR":
                    // Only the first character is sent, as one byte; an empty value throws.
                    char val4 = param.getValue().charAt(0);
                    byte data1 = Utils.getByte(val4);
                    byteList.add((byte) (1 + 51));
                    byteList.add((byte) (data1 + 51));
                    break;
                case "STRING":
                    try {
                        data = param.getValue().getBytes("GB2312");
                        byteList.add((byte) (data.length + 51));
                        for (byte bt : data) {
                            byteList.add((byte) (bt + 51));
                        }
                    } catch (Exception ignored) {
                        return null;
                    }
                    break;
                case "IP":
                    // One byte for each dotted part, as GetParameters reads it back.
                    String[] parts = param.getValue().split("\\.");
                    byteList.add((byte) (parts.length + 51));
                    for (String part : parts) {
                        // A part such as 210 becomes 261, stored as byte 5; GetParameters reads 5
                        // - 51 = -46 and masks it back to 210.
                        byteList.add((byte) (Integer.parseInt(part) + 51));
                    }
                    break;
                // Unknown types have no value encoding, so no entry is made.
                default:
                    return null;
            }
            // The result is 3 bytes longer than the encoded value, for the id and length bytes.
            byte[] data = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                data[i] = byteList.get(i);
            }
            return data;
        }
        return null;
    }
}
