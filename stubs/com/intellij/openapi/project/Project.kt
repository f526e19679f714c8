// Stand-in for the host IDE: a project that makes each of its services on first ask and keeps it.
package com.intellij.openapi.project

class Project(val name: String) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    // Any class is made on first ask, unlike the IDE, which serves only registered services.
    serviceClass.constructors.find { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }?.newInstance(this)
    ?: serviceClass.getConstructor().newInstance()
  })
}
