package MeltaNix.Imaging;

/**
 * Actions taken after a number of consecutive errors.
 */
enum Action
{
    Reset,
    PowerCycle,
    Jump,
    Stop
}
