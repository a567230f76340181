package com.ali.user.mobile.rpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved login accounts; index points at the last one used.
 */
public class LoginHistory {
    public List<HistoryAccount> accountHistory = new ArrayList<HistoryAccount>();
    /**
     * Defaults to 0, which has no entry while the list is empty.
     */
    public int index;
}
