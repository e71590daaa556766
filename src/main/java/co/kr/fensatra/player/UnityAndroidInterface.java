/*
 * Two no-argument callbacks, Dispose and NotUpdateTexture, that an activity can hold through
 * SetUnityAndroidInterface.
 */
package co.kr.fensatra.player;

public interface UnityAndroidInterface {
    void Dispose();

    void NotUpdateTexture();

}
