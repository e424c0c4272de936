/*
 * Stand-in for CameraX's process camera provider (androidx.camera.lifecycle; CameraX is not served
 * here). There is no camera: it keeps the use cases bound to a lifecycle owner (unbound when the
 * owner is destroyed), and deliverFrame hands a test's frame to the bound image analyses.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * Already done in this stub, unlike CameraX, whose future completes only after its camera
     * setup.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new DoneFuture<>(INSTANCE);
    }

    /**
     * The selector is ignored and nothing is returned; CameraX picks a camera with it, returns it,
     * and throws when none matches.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        List<UseCase> added = Arrays.asList(useCases);
        synchronized (this) {
            bound.addAll(added);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(added);
        });
    }

    public synchronized void unbind(List<UseCase> useCases) {
        bound.removeAll(useCases);
    }

    public synchronized void unbindAll() {
        bound.clear();
    }

    public synchronized List<UseCase> getBoundUseCases() {
        return new ArrayList<>(bound);
    }

    /** Hands a frame to each bound image analysis; with none, the frame is closed. */
    public void deliverFrame(ImageProxy image) {
        boolean delivered = false;
        for (UseCase useCase : getBoundUseCases()) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).deliver(image);
                delivered = true;
            }
        }
        if (!delivered) image.close();
    }

    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
