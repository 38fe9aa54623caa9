// Stand-in for andrognito's RxPatternLockView library, which no registry serves here: the view's
// completed patterns as an RxJava 2 Observable. Subscribing adds a listener to the view; disposing
// removes it.
package com.andrognito.rxpatternlockview;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.rxpatternlockview.events.PatternLockCompleteEvent;

import io.reactivex.Observable;

import java.util.List;

public final class RxPatternLockView {

    public static Observable<PatternLockCompleteEvent> patternComplete(final PatternLockView patternLockView) {
        return Observable.create(emitter -> {
            final PatternLockViewListener listener = new PatternLockViewListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(List<PatternLockView.Dot> progressPattern) {
                }

                @Override
                public void onComplete(List<PatternLockView.Dot> pattern) {
                    if (!emitter.isDisposed())
                        emitter.onNext(new PatternLockCompleteEvent(pattern));
                }

                @Override
                public void onCleared() {
                }
            };
            patternLockView.addPatternLockListener(listener);
            emitter.setCancellable(() -> patternLockView.removePatternLockListener(listener));
        });
    }
}
