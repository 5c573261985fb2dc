// The type of GameState.task, which nothing uses.
public final class Task
{
}
