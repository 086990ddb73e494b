/*
 * Groups the codes by thousands: 1xxx task, parameter and feature state, 2xxx HTTP answers, 3xxx
 * authorization, 4xxx files and I/O, 5xxx external processes, 6xxx the reporter. getKeyStr gives
 * the decimal text, the same form in which event_code is written, such as "2001" for
 * ERROR_HTTP_RESP_NULL.
 */
package com.fensavio.transceiver.transceivertool.constant;

/**
 * SUCCESS is 0; every other code is its own nonzero key.
 */
public enum ErrorCode {
    SUCCESS(0),
    ERROR_TASK_FAIL_UNKNOWN(1001),
    ERROR_PARAM_TASK_INVALID(1002),
    ERROR_PARAM_REQ_INVALID(1003),
    ERROR_DATA_INIT_INVALID(1004),
    ERROR_DATA_DNS_PARSE(1005),
    ERROR_CONFIG_FUNC_CLOSE(1006),
    ERROR_STATUS_UNSUPPORT(1007),
    ERROR_NETSTACK_UNSUPPORT(1008),
    ERROR_OSVERSION_UNSUPPORT(1009),
    ERROR_HTTP_RESP_NULL(2001),
    ERROR_HTTP_RESP_INVALID(2002),
    ERROR_AUTH_COS(3001),
    ERROR_AUTH_DECRYPT(3002),
    ERROR_PRIVATE_FILE(4001),
    ERROR_SYSTEM_IO(4002),
    ERROR_SYSTEM_NO_FILE(4003),
    ERROR_SYSTEM_FILE_SIZE(4004),
    ERROR_SYSTEM_FILELIST_EMPTY(4005),
    ERROR_SYSTEM_COMPRESS(4006),
    ERROR_PROCESS_NO_CMD(5001),
    ERROR_PROCESS_EXECUTE_READ(5002),
    ERROR_PROCESS_EXECUTE_TIMEOUT(5003),
    ERROR_REPORTER_UNAVAIL(6001),
    ERROR_REPORTER_METHOD_UNSUPPORT(6002),
    ERROR_REPORTER_EXE_FAIL(6003);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
