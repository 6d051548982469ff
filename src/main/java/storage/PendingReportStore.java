package storage;

import android.content.Context;

import model.TestReport;

/** Test reports whose sending failed, kept until they can be sent again. */
public class PendingReportStore {
    private final JsonListStore<TestReport> store;

    public PendingReportStore(Context context) {
        this.store = new JsonListStore<>(context, "pending_test_reports", TestReport[].class);
    }

    public void addTestReport(TestReport report) {
        store.addAll(new TestReport[]{report});
    }

    public TestReport[] takeAll() {
        return store.takeAll();
    }
}
