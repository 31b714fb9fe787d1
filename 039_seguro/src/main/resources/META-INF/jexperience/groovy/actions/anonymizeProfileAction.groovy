// The action of the anonymize rule: the profile of the event keeps no property
@Action(id = "anonymizeProfileAction", actionExecutor = "groovy:anonymizeProfileAction",
        description = "Removes the properties of the event's profile", hidden = false)
def execute() {
    event.profile.properties.clear()
    EventService.PROFILE_UPDATED
}
