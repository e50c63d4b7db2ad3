/*
 * Describes one device parameter (id, type, description, length, numeric limits, optional table of
 * allowed values) and carries a value to send. Instances come from the protected constructor, from
 * readExternal or from New. New looks the id up in ParamManager's catalogue, checks the value
 * against that entry and returns a bare item. Serialization writes each field as a boxed object in
 * a fixed order, so readExternal and writeExternal must stay in step. The allowed-value table is
 * stored as a KVPair list and turned into a map on first request.
 */
package rk.netDevice.sdk.p2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.net.util.IPAddressUtil;

public class ParamItem implements Externalizable {

    private static final long serialVersionUID = -6260156621251332306L;
    private int paramId;
    private String paramType;
    private String description;
    private String value;
    private int length;
    private int minValue;
    private int maxValue;
    private List<KVPair> vdList;
    /**
     * Cache filled by getValueDescription; writeExternal does not write it, so after reading it is
     * rebuilt from vdList.
     */
    public Map<String, String> valueDescription;

    /**
     * 参数ID
     */
    public int getParamId() {
        return paramId;
    }

    /**
     * 参数类型
     */
    public String getParamType() {
        return paramType;
    }

    /**
     * 参数描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 参数值
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 参数长度
     */
    public int getLength() {
        return length;
    }

    /**
     * 最小取值
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * 最大取值
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * 值说明
     */
    public Map<String, String> getValueDescription() {
        // With no table this returns null. Otherwise it builds the map once from vdList and then
        // returns that same instance, so changes made to the map are seen by later callers.
        if (vdList == null)
            return null;

        if (valueDescription == null) {
            valueDescription = new HashMap<String, String>();
            for (KVPair kv : vdList) {
                valueDescription.put(kv.getKey(), kv.getValue());
            }
        }
        return valueDescription;
    }

    public ParamItem() {

    }

    protected ParamItem(int paramId, String paramType, String description,
                        int length, int minValue, int maxValue,
                        Map<String, String> valueDescription) {
        this.paramId = paramId;
        this.paramType = paramType;
        this.description = description;
        this.length = length;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // A null map leaves vdList null, which getValueDescription and writeExternal treat as no
        // table.
        if (valueDescription != null) {
            this.vdList = new ArrayList<ParamItem.KVPair>();
            for (String key : valueDescription.keySet()) {
                KVPair vd = new KVPair();
                vd.setKey(key);
                vd.setValue(valueDescription.get(key));
                this.vdList.add(vd);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        this.paramId = (Integer) in.readObject();
        this.paramType = (String) in.readObject();
        this.description = (String) in.readObject();
        this.length = (Integer) in.readObject();
        this.minValue = (Integer) in.readObject();
        this.maxValue = (Integer) in.readObject();
        // The last object is either the list or the marker string "NULL" that writeExternal writes
        // when there is no table.
        Object obj = in.readObject();
        if (!obj.equals("NULL"))
            this.vdList = (List<KVPair>) obj;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.paramId);
        out.writeObject(this.paramType);
        out.writeObject(this.description);
        out.writeObject(this.length);
        out.writeObject(this.minValue);
        out.writeObject(this.maxValue);
        // A missing list is written as "NULL", so readExternal always finds an object in this
        // slot.
        if (this.vdList == null) {
            out.writeObject("NULL");
        } else {
            out.writeObject(this.vdList);
        }
    }

    // key-value
    public class KVPair implements Serializable {

        private static final long serialVersionUID = -903828727909826410L;
        /**
         * As a non-static inner class, each pair keeps a reference to its enclosing ParamItem, and
         * Java serialization writes that reference along with it.
         */
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * Validates value against the catalogue entry for paramId and throws at the first failed
     * check. The checks run in this order: unknown id, numeric range, IPv4 format, allowed values.
     */
    public static ParamItem New(int paramId, String value) throws Exception {
        ParamItem item = ParamManager.getInstance().getPararmItem(paramId);
        if (item == null)
            throw new Exception("参数编号不存在");

        // 数值型最大值最小值
        if (item.getMaxValue() > item.getMinValue()) {
            // The range check applies only when max exceeds min; limits 0 and 100 reject "150" and
            // any non-numeric text.
            double val = 0;
            try {
                val = Double.parseDouble(value);
            } catch (Exception ex) {
                throw new Exception("数据输入格式错误");
            }
            if (val < item.getMinValue() || val > item.getMaxValue()) {
                throw new Exception(item.getDescription() + "取值范围在"
                        + item.getMinValue() + "和" + item.getMaxValue()
                        + "之间");
            }
        }
        // IP地址
        if (item.getParamType().equalsIgnoreCase("IP")) {
            // Uses the JDK-internal sun.net.util.IPAddressUtil to accept only an IPv4 literal.
            if (!IPAddressUtil.isIPv4LiteralAddress(value)) {
                throw new Exception("IP地址格式错误");
            }
        }
        // 值说明
        if (item.getValueDescription() != null
                && !item.getValueDescription().containsKey(value)) {
            // Lists every allowed key with its meaning, joined by "、" with the trailing one
            // removed, as in "0:off、1:on"; the order follows HashMap iteration and is not fixed.
            String msg = item.getDescription() + "取值范围在 ";
            for (String key : item.getValueDescription().keySet()) {
                msg += key + ":" + item.getValueDescription().get(key) + "、";
            }
            if (msg.endsWith("、"))
                msg = msg.substring(0, msg.length() - 1);
            msg += "之间";

            throw new Exception(msg);
        }

        // The returned item carries only paramId and value; type, description, limits and table
        // stay at their defaults.
        ParamItem pi = new ParamItem();
        pi.paramId = paramId;
        pi.setValue(value);

        return pi;
    }

}
