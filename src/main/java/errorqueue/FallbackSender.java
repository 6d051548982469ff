package errorqueue;

import android.content.Context;

import domain.ErrorReport;
import storage.JsonListStore;

/** Error reports whose sending failed, queued until ErrorQueueUseCase sends them again. */
public class FallbackSender {
    private final JsonListStore<ErrorReport> store;

    public FallbackSender(Context context) {
        this.store = new JsonListStore<>(context, "error_reports", ErrorReport[].class);
    }

    public void add(ErrorReport report) {
        store.addAll(new ErrorReport[]{report});
    }

    public ErrorReport[] takeAll() {
        return store.takeAll();
    }
}
