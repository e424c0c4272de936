/* Stand-in for CameraX's use case base (androidx.camera.core; CameraX is not served here). There is no camera. */
package androidx.camera.core;

public abstract class UseCase {
}
