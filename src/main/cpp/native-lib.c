/* native-lib: loaded by NetConfigStore's static block. No native method is declared in the
 * Java code, so the library only tells the VM which JNI version it speaks. */
int JNI_OnLoad(void *vm, void *reserved)
{
    return 0x00010006; /* JNI_VERSION_1_6 */
}
