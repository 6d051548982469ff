/*
 * Enumerations of condition results, task states and task types, each value paired with a fixed
 * integer code. Only TaskType can turn a code back into a value, through fromCode.
 */
package com.tm.autotest;

public class TaskEnums {
    public enum ConditionResult {
        /**
         * Codes run 0 to 8 in declaration order; getCode returns the number, not the ordinal.
         */
        PASSED(0), FAILED_REASON_BATTERY_LEVEL(1), FAILED_REASON_PLUGGED_STATE(2), FAILED_REASON_RADIO_OFF(3), FAILED_PERMISSION_REQUIRED(4), FAILED_DATA_TRANS_NETWORK_TYPE(5),
        FAILED_DATA_TRANS_DELAY(6), UNDEFINED(7), FAILED_DISPLAY_STATE_EVALUATION(8);

        private final int code;

        ConditionResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum TaskState {
        INIT(0), SUCCESS(1), BLOCKED(2), EXTERNAL_TIMEOUT(3), RUN_CONDITION_FAILED(4), INNER_EXCEPTION(5), UNDEFINED(6);

        private final int code;

        TaskState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum TaskType {
        UNDEFINED(0), AUTOSPEEDTEST(1), CALLEVENT(2), DATA_TRANSMISSION_TASK(3), EXTERNAL_ACTION_TASK(4);

        private final int code;

        TaskType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Every code outside 0 to 4, such as 7 or -1, maps to UNDEFINED, the same value as code 0.
         */
        public static TaskType fromCode(int code) {
            switch (code) {
                case 0:
                    return UNDEFINED;
                case 1:
                    return AUTOSPEEDTEST;
                case 2:
                    return CALLEVENT;
                case 3:
                    return DATA_TRANSMISSION_TASK;
                case 4:
                    return EXTERNAL_ACTION_TASK;
                default:
                    return UNDEFINED;
            }
        }
    }
}
