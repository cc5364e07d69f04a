/*
 * Plays short click and alert sounds through one shared SoundPlayer and also sets volume and
 * vibration. play builds the player on first use. After that it queues a new sound only when
 * nothing is playing or the new priority is higher. stopPlayback halts the player. releasePlayback
 * frees it, so the next play builds a fresh one.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static int lastPriority        = -1;
    public static Display display          = null;

    private SoundManager(){};

    private static SoundPlayer currentPlayer = null;

    public static void stopPlayback(){
        if (currentPlayer != null){
            currentPlayer.stopPlaying();
        }
    }

    public static synchronized void releasePlayback(){
        if (currentPlayer != null){
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    public static void setVolume(int volume, Player player)
    {
        // Maps levels 0 to 3 onto 0 to 100 percent; level 2 gives 200/3 = 66.
        int volumeValue = (volume * 100) / 3;

        VolumeControl vc = (VolumeControl)(player.getControl("VolumeControl"));
        vc.setLevel(volumeValue);
    }

    public static void applyVolume(int volume)
    {
        // Covers the two sounds this class plays: index 0 is the click and index 1 is the alert.
        for (int i = 0; i < 2; i++)
        {
            Player p = ResourceLoader.getSound(i);
            if (p != null)
                setVolume(volume, p);
        }
    }

    public static int nextCycle(int soundCycleState)
    {
        // Cycles 0, 1, 2, 3 and wraps back, so 3 becomes 0.
        soundCycleState++;
        soundCycleState = soundCycleState % 4;
        return soundCycleState;
    }

    private static void play(Player player, int priority){
        if (SettingsStore.getSoundLevel()!=0){
            if (currentPlayer==null){
                lastPriority=priority;
                currentPlayer=new SoundPlayer(player);
            }else{
                // A new sound is dropped while a sound of equal or higher priority is still
                // playing.
                if ((!currentPlayer.isPlaying())||(priority>lastPriority)){
                    lastPriority = priority;
                    currentPlayer.queuePlayer(player);
                }
            }
        }
    }

    public static void playClick(){
        play(ResourceLoader.getSound(0), 1);
    }

    public static void playAlert(){
        play(ResourceLoader.getSound(1), 2);
    }

    public static void vibrate() {
        if (display != null && SettingsStore.isVibraOn()){
            display.vibrate(300);
        }
    }
}
