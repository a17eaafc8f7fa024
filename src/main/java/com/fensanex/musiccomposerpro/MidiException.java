/*
 * Checked exception carrying a message; the writer argument is ignored.
 */
package com.fensanex.musiccomposerpro;

final class MidiException extends Exception
{
  public MidiException(final MidiWriter midiWriter, final String message)
  {
    super(message);
  }
}
