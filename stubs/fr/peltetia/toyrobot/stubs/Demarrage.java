package fr.peltetia.toyrobot.stubs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import fr.peltetia.toyrobot.LangueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in : la part de l'hôte. Branche le haut-parleur, une sortie casque filaire, la clé
 * Tiqiaa, la LED infrarouge et un capteur de gravité, donne au lecteur multimédia de Robolectric
 * une durée pour toute source et à MediaStore le type MIME des WAV, puis démarre
 * {@link LangueActivity} comme le lanceur et imprime les textes de son écran.
 * Lancement : {@code mvn -q test -Dtest=Demarrage}.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    /** La sortie casque filaire branchée au démarrage. */
    public static AudioDeviceInfo casque;

    /** Les appareils d'un téléphone tel que l'appli l'attend. */
    public static void brancher() {
        Context c = RuntimeEnvironment.getApplication();
        LedInfrarougeFactice.remettre();
        TiqiaaFactice.remettre();
        SortiesAudioFactices.remettre();
        SortiesAudioFactices.brancher(SortiesAudioFactices.sortie(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        casque = SortiesAudioFactices.sortie(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        SortiesAudioFactices.brancher(casque);
        shadowOf((UsbManager) c.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(TiqiaaFactice.cle(), true);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        // Every data source reports a duration of 1000 ms and no preparation delay, whatever its
        // content, whereas a real MediaPlayer takes the duration from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Le MediaStore de Robolectric refuse un type MIME que sa table ignore, ce que celui d'un
        // téléphone ne fait pas : la table reçoit celui des WAV exportés.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/wav");
    }

    /** Les textes visibles d'une vue et de ses enfants, dans l'ordre. */
    public static void textes(View v, StringBuilder sortie) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sortie.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textes(((ViewGroup) v).getChildAt(i), sortie);
    }

    @Test
    public void demarrer() {
        brancher();
        Activity accueil = Robolectric.buildActivity(LangueActivity.class).setup().get();
        StringBuilder ecran = new StringBuilder();
        textes(accueil.getWindow().getDecorView(), ecran);
        System.out.print(ecran);
    }
}
