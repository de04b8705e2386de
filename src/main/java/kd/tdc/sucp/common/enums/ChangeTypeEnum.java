/*
 * Maps the change-type codes stored in history rows to enum constants and to localized titles; the
 * codes 1 to 3 are the same as the bill type codes. getEnumByNumber finds a constant by an exact
 * match on its code.
 */
package kd.tdc.sucp.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 梯队变动类型（梯队历史 sucp_echelonhis.changetype）；编码与单据类型 BillTypeEnum 一一对应
 */
public enum ChangeTypeEnum {
    ADD("1", new Title("加入梯队", "ChangeTypeEnum_0")),
    EDIT_READY("2", new Title("调整准备度", "ChangeTypeEnum_1")),
    REMOVE("3", new Title("移出梯队", "ChangeTypeEnum_2"));

    private final String number;
    private final Title title;

    ChangeTypeEnum(String number, Title title) {
        this.number = number;
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public Title getTitle() {
        return title;
    }

    /**
     * 编码对应的变动类型，未知编码返回 null
     */
    public static ChangeTypeEnum getEnumByNumber(String number) {
        // Scans the three constants in turn; a null number matches nothing and gives null, because
        // equals is called on each constant's own code.
        return Arrays.stream(values()).filter(type -> type.number.equals(number)).findFirst().orElse(null);
    }

    /**
     * 变动类型名称（多语言）
     */
    public static final class Title {
        private final String text;
        private final String key;

        Title(String text, String key) {
            this.text = text;
            this.key = key;
        }

        /**
         * Looks up the text for key in the tdc-sucp-business resource project on every call, with
         * the Chinese text given here as the default.
         */
        public String getDescription() {
            return ResManager.loadKDString(text, key, "tdc-sucp-business");
        }
    }
}
