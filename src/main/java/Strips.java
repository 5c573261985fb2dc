// The type of GameScreen2.renderer, which nothing uses.
public final class Strips
{
}
