-- A user's script: loads the plug-in, starts it with a listener that prints each event's fields,
-- then opens an offer at a touchpoint.
local trialPay = require "plugin.trialPay"

local function listener(event)
    print("event:")
    for key, value in pairs(event) do
        print("    " .. key .. " = " .. tostring(value))
    end
end

trialPay.init(listener, { appKey = "example-app-key" })
trialPay.show("level_complete")
