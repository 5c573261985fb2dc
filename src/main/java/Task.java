// Declared by GameScreen2 and GameState; nothing in the program uses it yet.
public final class Task
{
}
