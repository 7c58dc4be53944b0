/*
 * Builds the SMS destination and message text for an in-game purchase from a UTF-8 text resource
 * of "key:value" lines. createPurchase checks the numeric IDs and the amount. It then calls
 * getSmsInfo, which reads the resource, picks one of two charge code sets, converts the code and
 * destination with decodeCode, and splices the IDs into the code at its '|' marker. When the
 * chosen destination starts with X, getFreeCodeInfo supplies a second destination and code as
 * well. Each helper rereads the resource on every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes {
    /**
     * Returns {destination, message}. The message is the code before '|', then the four IDs, then
     * the code after '|', then '-' and orderNum. For example, code "AB|CD" with IDs 001, 002, 00,
     * 000 and orderNum 4 gives "AB00100200000CD-4". Any exception, such as a missing key or a code
     * without '|', is rethrown as IllegalArgumentException.
     */
    private static String[] getFreeCodeInfo(String shopChannel, String productCode, String merchOrderNo, String price, String orderNum) {
        String smsCode;
        String endAddr;
        String freeCode;
        try {
            String propText = readConfig();

            freeCode = decodeCode(lookupProperty(propText, "DJFreeCode"));
            endAddr = decodeCode(lookupProperty(propText, "DJFreeDest"));
            if (freeCode.indexOf(';') > 0) {
                String[] codeArr = splitList(freeCode, ";");
                String[] addrArr = splitList(endAddr, ";");
                // With several ';'-separated codes, the index is the current time modulo the code
                // count. The same index picks the destination, so a code and its destination stay
                // paired.
                int idx = (int) (System.currentTimeMillis() % (long) codeArr.length);
                freeCode = codeArr[idx];
                endAddr = addrArr[idx];
            }
            int pipeIdx = freeCode.indexOf('|');
            smsCode = new StringBuffer()
                    .append(freeCode.substring(0, pipeIdx))
                    .append(shopChannel).append(productCode).append(merchOrderNo).append(price)
                    .append(freeCode.substring(pipeIdx + 1))
                    .append("-").append(orderNum).toString();

            return new String[]{endAddr, smsCode};

        } catch (Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * Returns five strings: destination, message text, unit price "1" or "2", description, and
     * "true" or "false" for the X-prefixed destination case. At least one of DJSMSCode1 and
     * DJSMSCode2 must be non-empty.
     */
    private static String[] getSmsInfo(String shopChannel, String productCode, String merchOrderNo, String price) {
        String payCode;
        boolean freeDivert;
        String destPhone;
        int unitPrice;
        String desc;
        try {
            String propText = readConfig();
            String smsCode1 = lookupProperty(propText, "DJSMSCode1");
            String smsCode2 = lookupProperty(propText, "DJSMSCode2");
            if ((smsCode1 == null || smsCode1.length() == 0) && (smsCode2 == null || smsCode2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // the second code is picked about 70% of the time when present
            boolean selectDefault = false;
            if (!(smsCode2 == null || smsCode2.length() <= 0 || System.currentTimeMillis() % 10 >= 7)) {
                selectDefault = true;
            }
            // When code 1 is missing or empty, set 2 is used whatever the time-based choice.
            if (selectDefault || smsCode1 == null || smsCode1.length() == 0) {
                payCode = decodeCode(smsCode2);
                destPhone = decodeCode(lookupProperty(propText, "DJSMSDest2"));
                desc = lookupProperty(propText, "DJSMSDesc2");
                // Set 2 carries unit price 2 and set 1 carries unit price 1. createPurchase
                // divides the amount by this value to get the message count.
                unitPrice = 2;
            } else {
                payCode = decodeCode(smsCode1);
                destPhone = decodeCode(lookupProperty(propText, "DJSMSDest1"));
                desc = lookupProperty(propText, "DJSMSDesc1");
                unitPrice = 1;
            }
            if (payCode.indexOf(';') > 0) {
                String[] codes = splitList(payCode, ";");
                String[] dest = splitList(destPhone, ";");
                String[] descs = splitList(desc, ";");
                int idx = (int) (System.currentTimeMillis() % (long) codes.length);
                payCode = codes[idx];
                destPhone = dest[idx];
                desc = descs[idx];
            }
            // A destination starting with X in either case selects the divert path. The message is
            // only the code before '|', the X is cut from the destination, and createPurchase then
            // also fetches the free code.
            if (destPhone.toUpperCase().startsWith("X")) {
                freeDivert = true;
            } else {
                freeDivert = false;
            }
            String sendContent;
            if (freeDivert) {
                sendContent = payCode.substring(0, payCode.indexOf(124));
            } else {
                int separator = payCode.indexOf(124);
                // The IDs are inserted at the '|' marker. For example, "PQ|RS" with IDs 123, 456,
                // 07, 890 gives "PQ12345607890RS".
                sendContent = new StringBuffer()
                        .append(payCode.substring(0, separator))
                        .append(shopChannel).append(productCode).append(merchOrderNo).append(price)
                        .append(payCode.substring(separator + 1))
                        .toString();
            }
            if (freeDivert) {
                destPhone = destPhone.substring(1);
            }
            return new String[]{destPhone, sendContent, Integer.toString(unitPrice), desc, freeDivert ? "true" : "false"};

        } catch (IOException e1) {
            e1.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /**
     * shopChannel and productCode must be three characters that parse as integers. merchOrderNo
     * must have two and price three when they are given, and orderNum at most two and even. A null
     * merchOrderNo becomes "00" and a null price becomes "000". The count is amount divided by
     * unit price: 4 gives 2 messages at unit price 2, or 4 at unit price 1.
     */
    public static PurchaseInfo createPurchase(String shopChannel, String productCode, String merchOrderNo, String price, String orderNum) {
        if (shopChannel == null || productCode == null || shopChannel.length() != 3 || productCode.length() != 3 || !isNumeric3(shopChannel) || !isNumeric3(productCode)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        } else if (merchOrderNo != null && (merchOrderNo.length() != 2 || !isNumeric3(merchOrderNo))) {
            throw new IllegalArgumentException("无效动作ID！");
        } else if (price != null && (price.length() != 3 || !isNumeric3(price))) {
            throw new IllegalArgumentException("无效机型ID！");
        } else if (orderNum == null || orderNum.length() > 2 || !isNumeric3(orderNum)) {
            throw new IllegalArgumentException("无效计费金额！");
        } else {
            int amount = Integer.parseInt(orderNum);
            // The even check means dividing by a unit price of 2 leaves no remainder.
            if (amount % 2 != 0) {
                throw new IllegalArgumentException("无效计费金额！");
            }
            PurchaseInfo purchase = new PurchaseInfo();
            String safePrice = price == null ? "000" : price;
            String safeOrderNo = merchOrderNo == null ? "00" : merchOrderNo;
            int amountInt = Integer.parseInt(orderNum);

            String[] smsInfo = getSmsInfo(shopChannel, productCode, safeOrderNo, safePrice);
            int unitPrice = Integer.parseInt(smsInfo[2]);
            purchase.setAddress(smsInfo[0]);
            purchase.setContent(smsInfo[1]);
            purchase.setUnitPrice(unitPrice);
            purchase.setDescription(smsInfo[3]);
            purchase.setCount(amountInt / unitPrice);

            if (smsInfo[4].equals("true")) {
                String[] freeInfo = getFreeCodeInfo(shopChannel, productCode, safeOrderNo, safePrice, orderNum);
                purchase.setTarget(freeInfo[0]);
                purchase.setCode(freeInfo[1]);
            }
            return purchase;
        }
    }

    /**
     * Returns true whenever Integer.parseInt accepts the string, whatever its length; callers
     * check the length separately.
     */
    private static boolean isNumeric3(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reads the whole resource in 512-byte chunks and decodes each chunk as UTF-8. Carriage
     * returns become spaces, so lines split at '\n' and trim removes the leftover space.
     */
    private static String readConfig() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];
            int len;
            while ((len = is.read(buf)) > 0) {
                buffer.append(new String(buf, 0, len, "utf-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return buffer.toString().replace('\r', ' ');
    }

    /**
     * Returns the text after the first ':' of the first trimmed line that starts with key, or null
     * when no line matches. Only text ended by '\n' is examined. For a line without ':', indexOf
     * gives -1, so the whole line is returned.
     */
    private static String lookupProperty(String text, String key) {
        int nextNewline = text.indexOf("\n");
        String entry = null;
        int start = 0;
        while (entry == null && nextNewline > 0) {
            String line = text.substring(start, nextNewline).trim();
            if (line.startsWith(key)) {
                entry = line.substring(line.indexOf(58) + 1);
            } else {
                start = nextNewline + 1;
                nextNewline = text.indexOf("\n", start);
            }
        }
        return entry;
    }

    /**
     * Splits at every separator, keeps empty fields and always adds a final field. "a;b;" gives
     * {"a", "b", ""} and "a;b" gives {"a", "b"}.
     */
    private static String[] splitList(String text, String separator) {
        Vector v = new Vector();
        int sepLen = separator.length();
        int pos = 0;
        while (text.indexOf(separator, pos) >= pos) {
            int next = text.indexOf(separator, pos);
            if (next == pos) {
                v.addElement("");
            } else {
                v.addElement(text.substring(pos, next));
            }
            pos = sepLen + next;
        }
        if (pos < text.length()) {
            v.addElement(text.substring(pos));
        } else {
            v.addElement("");
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Drops the last character, then shifts digits and uppercase letters three places back with
     * wrap-around. '3' becomes '0', '0' becomes '7', 'D' becomes 'A' and 'A' becomes 'X'; other
     * bytes are unchanged. getBytes and new String use the platform default charset.
     */
    private static String decodeCode(String encoded) {
        String content = encoded.substring(0, encoded.length() - 1);
        byte[] bytes = content.getBytes();
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte value = bytes[i];
            if (value >= 48 && value <= 57) {
                value = (byte) (value <= 50 ? value + 7 : value - 3);
            } else if (value >= 65 && value <= 90) {
                value = (byte) (value <= 67 ? value + 23 : value - 3);
            }
            result[i] = value;
        }
        return new String(result);
    }
}
