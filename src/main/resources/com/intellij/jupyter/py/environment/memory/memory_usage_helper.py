# Prints "kernel;used;total": the kernel's resident memory, the machine's used memory and its total,
# in bytes. get_var_sizes(names) gives "name:size|..." for the named globals (all the user's when
# None), sized with pympler; without pympler it gives "".
import os
import psutil


def get_var_sizes(names=None):
    try:
        from pympler.asizeof import asizeof
    except ImportError:
        return ""
    namespace = globals()
    if names is None:
        names = [name for name, value in namespace.items()
                 if not name.startswith("_") and not callable(value) and type(value).__name__ != "module"]
    return "|".join("%s:%d" % (name, asizeof(namespace[name])) for name in names if name in namespace)


def _jb_memory_usage():
    memory = psutil.virtual_memory()
    return "%d;%d;%d" % (psutil.Process(os.getpid()).memory_info().rss, memory.total - memory.available, memory.total)


print(_jb_memory_usage())
