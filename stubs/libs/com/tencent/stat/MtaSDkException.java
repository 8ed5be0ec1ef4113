/* Stand-in for the Tencent MTA statistics SDK (com.tencent.stat): records every call in the log, sends nothing. */
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
