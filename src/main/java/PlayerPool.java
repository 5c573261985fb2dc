// The players of the sound channel (Element kind 2).
public final class PlayerPool
{
}
