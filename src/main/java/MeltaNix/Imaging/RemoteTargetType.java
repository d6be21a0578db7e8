package MeltaNix.Imaging;

/**
 * The kinds of target that live on the remote PC.
 */
enum RemoteTargetType
{
    ImageFile,
    PcDevice
}
