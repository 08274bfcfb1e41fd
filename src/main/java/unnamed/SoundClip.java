package unnamed;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;

// Audio stream with its clip
final class SoundClip
{
  public AudioInputStream stream = null;
  public Clip clip = null;

  public SoundClip(AudioInputStream ais, Clip c)
  {
    clip = c;
    stream = ais;
  }
}
