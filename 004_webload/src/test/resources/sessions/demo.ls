StartTime=2026-12-01 10:00:00
TerminateTime=2026-12-01 10:01:00
ReportResolution=20
ReturnCode=Test passed
TestDescription=checkout
Description=first run
