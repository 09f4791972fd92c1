// Stand-in for the host platform's install tool: logs what it would do to each local instance.
// Instances are the folders in <installDir>/instances.
// As a script: -installDir <dir> -cmd <service> -args <start|stop> <instance id>
import org.apache.log4j.Logger

def instances(String installDir) {
    File[] folders = new File(installDir, 'instances').listFiles()
    folders == null ? [] : folders.findAll { it.directory }*.name.sort()
}

def control(String cmd, String id, String installDir, String service = 'CydeviaCoordinator') {
    def log = Logger.getLogger('RemoteControlTool')
    if (new File(new File(installDir, 'instances'), id).directory) {
        log.info("Would ${cmd} instance ${id} of ${service} in ${installDir}")
    } else {
        log.error("No instance ${id} in ${installDir}/instances, cannot ${cmd} it")
    }
}

def startAll(String installDir) {
    instances(installDir).each { control('start', it, installDir) }
}

def stopAll(String installDir) {
    instances(installDir).each { control('stop', it, installDir) }
}

if (binding.hasVariable('args')) {
    def list = args as List
    def opt = { String name -> list.indexOf(name) < 0 ? null : list[list.indexOf(name) + 1] }
    def rest = list.indexOf('-args') < 0 ? [] : list.subList(list.indexOf('-args') + 1, list.size())
    if (rest.size() < 2 || !(rest[0] in ['start', 'stop'])) {
        Logger.getLogger('RemoteControlTool').error("Usage: -installDir <dir> -cmd <service> -args start|stop <instance>, got ${list}")
    } else {
        control(rest[0], rest[1], opt('-installDir'), opt('-cmd'))
    }
}
