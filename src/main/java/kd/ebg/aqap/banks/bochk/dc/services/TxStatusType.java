/*
 * The bank's transaction status codes, as Head/TxStatus and the enquiry records carry them, each
 * with a readable message. getTxStatusTypeById gives null for a code that is not listed.
 */
package kd.ebg.aqap.banks.bochk.dc.services;

import kd.bos.dataentity.resource.ResManager;

public enum TxStatusType {
    SUCCESS("S", ResManager.loadKDString("成功", "TxStatusType_0", "ebg-aqap-banks-bochk-dc", new Object[0])),
    REJECTED("R", ResManager.loadKDString("拒绝", "TxStatusType_1", "ebg-aqap-banks-bochk-dc", new Object[0])),
    PROCESSING("P", ResManager.loadKDString("处理中", "TxStatusType_2", "ebg-aqap-banks-bochk-dc", new Object[0])),
    SUBMITED("U", ResManager.loadKDString("已提交", "TxStatusType_3", "ebg-aqap-banks-bochk-dc", new Object[0]));

    private final String typeID;
    private final String typeMsg;

    TxStatusType(String typeID, String typeMsg) {
        this.typeID = typeID;
        this.typeMsg = typeMsg;
    }

    public String getTypeID() {
        return typeID;
    }

    public String getTypeMsg() {
        return typeMsg;
    }

    public static TxStatusType getTxStatusTypeById(String id) {
        for (TxStatusType type : values()) {
            if (type.typeID.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
