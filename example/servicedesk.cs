! version = 2.0

! array status = open|closed|on hold|resolved
! array priority = high|medium|low
! array urgency = high|normal|low

+ (show|shows|list|lists|display|displays)
- {"from":"opsshow","id":"1","opsshow":"<star>"}

+ (count|counts|how many)
- {"from":"opscount","id":"2","opscount":"<star>"}

+ (request|requests|ticket|tickets)
- {"from":"keysrequest","id":"3","keysrequest":"<star>"}

+ (status|statuses|state|states)
- {"from":"keysstatus","id":"4","keysstatus":"<star>"}

+ (priority|priorities)
- {"from":"keyspriority","id":"5","keyspriority":"<star>"}

+ (urgency|urgencies)
- {"from":"keysurgency","id":"6","keysurgency":"<star>"}

+ (created|created date|date created)
- {"from":"keyscreated","id":"7","keyscreated":"<star>"}

+ (task|tasks)
- {"from":"keystask","id":"11","keystask":"<star>"}

+ (@status|status @status|@status status|state @status|@status state)
- {"from":"status","id":"8","status":"<star>"}

+ (@priority|priority @priority|@priority priority)
- {"from":"priority","id":"9","priority":"<star>"}

+ (@urgency|urgency @urgency|@urgency urgency)
- {"from":"urgency","id":"10","urgency":"<star>"}
