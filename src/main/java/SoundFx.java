/*
 * Plays music and effects. The constructor resolves each track name to .mid, .ott or .unknown,
 * loadSounds builds Nokia Sound objects for the .ott files, and play, stop and setVolume share the
 * static player state. A track index below midiCount goes to the streamed MIDI Player; any other
 * index goes to the Sound array. The constructor must run before loadSounds or play.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundFx
{
	public static boolean enabled  = true;
	
	private static boolean muted = false;

	private static Player player;

	private static Sound[] sounds;

	private static String[] trackNames;

	private static int currentTrack = -1;

	private static int trackCount;
	private static int midiCount;
	private static int ottCount;
	private static int unknownCount;
	private static int volume;
	private static boolean singleTrack;

	public SoundFx( String[] p_trackNames )
	{
		// valid extensions: .mid, .ott
		trackNames = p_trackNames;
		trackCount = p_trackNames.length;
		
		midiCount = 0;
		ottCount = 0;
		unknownCount = 0;
		
		for (int i=0; i<trackCount; i++)
		{
			if (ResourceLoader.exists(trackNames[i] + ".mid"))
			{
				trackNames[i] += ".mid";
				midiCount++;
			}
			else if (ResourceLoader.exists(trackNames[i] + ".ott"))
			{
				trackNames[i] += ".ott";
				ottCount++;
			}
			else
			{
				trackNames[i] += ".unknown";
				unknownCount++;
			}
		}
		
		// True when exactly one playable track exists; for example, names a and b with only a.mid
		// present give 2 - 1 = 1.
		if ((midiCount == 1 || ottCount == 1) && (trackCount-unknownCount) == 1)
		{
			singleTrack = true;
		}
	}

	public static void loadSounds() {
		try {
			sounds = new Sound[trackCount];
			for (int i = 0; i<trackCount; i++) {
				byte[] trackData = ResourceLoader.readBytes(trackNames[i]);
				
				if (!ResourceLoader.exists(trackNames[i]))
				{
					// A missing track is disabled only where it maps to itself.
					if (GameScreen.soundTracks[i] == i)
					{
						GameScreen.soundTracks[i] = -1;
					}
				}
				else if (trackNames[i].endsWith(".ott"))
				{
					// Only .ott tracks get Sound objects; MIDI tracks are streamed when played.
					sounds[i] = new Sound(trackData, Sound.FORMAT_TONE);
					sounds[i].init(trackData, Sound.FORMAT_TONE);
				}
			}
			// Any exception aborts the loop, leaving later Sound slots null.
			setVolume( GameScreen.defaultVolume );
		} catch (Exception e) {}
	}

	public static void play(int index)
	{
		// index is mapped through soundTracks, and -1 means disabled.
		byte track = GameScreen.soundTracks[index];
		if (enabled && track != -1)
		{
			if (muted)
			{
				setVolume(0);
			}

			try
			{
				if (track < midiCount)
				{
					// a higher priority track keeps playing
					if (player != null && player.getState() == Player.STARTED && 
							currentTrack != -1 && GameScreen.soundPriority[currentTrack] > GameScreen.soundPriority[track])
					{
						return;
					}
					
					// Replaying the current track restarts the existing player without reloading
					// it.
					if (track != currentTrack)
					{
						if (player != null)
						{
							player.stop();
							player.deallocate();
							player.close();
						}
						
						// Reads the bytes through ResourceLoader when s.pk2 exists, otherwise
						// opens the jar resource directly.
						InputStream stream = ResourceLoader.exists("s.pk2") ? 
								new ByteArrayInputStream(ResourceLoader.readBytes(trackNames[track])) : 
								ResourceLoader.class.getResourceAsStream("/" + trackNames[track]);
						player = Manager.createPlayer(stream, "audio/midi");
						
						player.realize();
						
						VolumeControl vol = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
						// The player takes defaultVolume as is, while Sound objects get the 0-255
						// scaled gain.
						vol.setLevel(GameScreen.defaultVolume);
						
						// Flag 0 loops forever and any other value plays once; for Sound tracks
						// the flag is passed to play as is.
						player.setLoopCount(GameScreen.trackFlags[track] == 0 ? -1 : 1);
					}
					
					player.start();
					currentTrack = track;
					return;
				}
				
				// An effect stops the MIDI player but leaves currentTrack set.
				if (player != null)
				{
					player.stop();
					player.deallocate();
				}
				
				// Stopping first makes a replay start from the beginning.
				if (sounds[track].getState() == Sound.SOUND_PLAYING)
				{
					sounds[track].stop();
				}
				
				sounds[track].play(GameScreen.trackFlags[track]);
			}
			catch (Exception ex) {}
		}
	}
	
	public static void stop(int keepSingleTrack)
	{
		// A nonzero argument keeps a lone track playing.
		if (singleTrack && keepSingleTrack != 0)
		{
			return;
		}
		
		try
		{
			if (player != null && player.getState() == Player.STARTED)
			{
				player.stop();
				player.deallocate();
			}
			
			for (int i = 0; i<trackCount; i++) 
			{
				if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING)
				{
					sounds[i].stop();
				}
			}
			// Cleared so the next play of any MIDI track builds a new player.
			currentTrack = -1;
		} catch (Exception e) {}
	}

	public static void setVolume(int vol)
	{
		muted = vol == 0;
		// Converts a percentage to a 0-255 gain: 50 gives 12750/100 = 127.
		volume = (255 * vol) / 100;
		
		try
		{
			for (int i = 0; i<trackCount; i++) 
			{
				if (sounds[i] != null)
				{
					sounds[i].setGain(volume);
				}
			}
		} catch (Exception e) {}
	}
}
